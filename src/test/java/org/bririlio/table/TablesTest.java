/*
 * Tests each table type on its own, with no space in front except in the timestamp test. The types
 * covered are an unsafe table with a name index, a safe table that hands out copies, a
 * transactional table with pending writes, a notifying table with listeners, and clock providers.
 * Each test builds a fresh table and writes Person rows. It checks ids through Person.ids, so
 * result order matters as well as membership. byName supplies the template queries that most of
 * the checks use.
 */
package org.bririlio.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bririlio.exception.LockException;
import org.bririlio.model.Person;
import org.bririlio.model.Stamped;
import org.bririlio.space.SimpleSpace;
import org.bririlio.space.SpaceConfig;
import org.bririlio.table.query.MatchAllQuery;
import org.bririlio.table.query.SimpleSqlQuery;
import org.bririlio.table.query.TemplateQuery;
import org.junit.jupiter.api.Test;

/** The tables on their own. */
class TablesTest {

    /**
     * Builds a TemplateQuery from a blank Person with only the name set; the tests rely on it
     * matching rows by name alone, for example ann at ages 30 and 50.
     */
    static TemplateQuery<Person> byName(String name) {
        Person t = new Person();
        t.setName(name);
        return new TemplateQuery<>(t);
    }

    @Test
    void unsafeTableGivesTheSameResultsAsTheSpace() {
        SimpleUnsafeTable<Person> table = new SimpleUnsafeTable<>(Person.class);
        table.write(new Person(1, "ann", 30, "Oslo"));
        table.write(new Person(2, "bob", 40, "Rome"));
        table.write(new Person(3, "ann", 50, "Rome"));
        // Matches come back in write order: ann is ids 1 and 3, bob at id 2 is skipped.
        assertEquals(Arrays.asList(1, 3), Person.ids(table.readMultiple(byName("ann"))));
        // Only id 3 has an age above 40 (50), so this SQL read lands on it.
        assertEquals(3, table.read(new SimpleSqlQuery<>("SELECT * FROM org.bririlio.model.Person WHERE age > 40", Person.class)).getId());
        assertEquals("bob", table.readById(2).getName());
        // take removes the first match, id 1, so takeMultiple finds only id 3 and removes it too,
        // leaving bob alone for size 1.
        assertEquals(1, table.take(byName("ann")).getId());
        assertEquals(Arrays.asList(3), Person.ids(table.takeMultiple(byName("ann"))));
        assertEquals(1, table.size());
        // A Person built without an id is refused.
        assertThrows(IllegalArgumentException.class, () -> table.write(new Person()));
        table.clear();
        assertEquals(0, table.size());
        assertNull(table.read(new MatchAllQuery<>(Person.class)));
        // After clear the name index must hold nothing for bob either. Otherwise the write of id 2
        // under the name cid would bring back a stale bob hit.
        assertTrue(table.readMultiple(byName("bob")).isEmpty(), "clear empties the name index too");
        table.write(new Person(2, "cid", 40, "Rome"));
        assertTrue(table.readMultiple(byName("bob")).isEmpty());
        assertEquals(Arrays.asList(2), Person.ids(table.readMultiple(byName("cid"))));
    }

    @Test
    void indexFollowsAnUpdatedColumn() {
        SimpleUnsafeTable<Person> table = new SimpleUnsafeTable<>(Person.class);
        table.write(new Person(1, "ann", 30, "Oslo"));
        table.write(new Person(2, "ann", 30, "Oslo"));
        // Rewriting id 1 under the name bob must move it out of ann's index entry, so ann now
        // yields only id 2.
        table.write(new Person(1, "bob", 30, "Oslo"));
        assertEquals(Arrays.asList(2), Person.ids(table.readMultiple(byName("ann"))));
        assertEquals(Arrays.asList(1), Person.ids(table.readMultiple(byName("bob"))));
        table.takeByIdAndRemove(2);
        assertTrue(table.readMultiple(byName("ann")).isEmpty());
        // After the index loses id 2, the SQL path agrees with it and still finds id 1 under its
        // new name.
        assertEquals(Arrays.asList(1), Person.ids(table.readMultiple(new SimpleSqlQuery<>("SELECT * FROM org.bririlio.model.Person WHERE name = 'bob'", Person.class))));
    }

    @Test
    void safeTableHandsOutCopies() {
        SimpleSafeTable<Person> table = new SimpleSafeTable<>(Person.class);
        Person ann = new Person(1, "ann", 30, "Oslo");
        table.write(ann);
        // The table stored a copy, so changing the caller's object after write leaves the stored
        // city as Oslo.
        ann.setCity("changed after write");
        Person read = table.readById(1);
        assertEquals("Oslo", read.getCity());
        read.setCity("changed after read");
        assertEquals("Oslo", table.read(byName("ann")).getCity());
        assertNotSame(table.readById(1), table.readById(1));
        assertEquals(1, table.takeById(1).getId());
        assertNull(table.readById(1));
        // A null id fails with NullPointerException rather than returning null.
        assertThrows(NullPointerException.class, () -> table.readById(null));
    }

    @Test
    void transactionalTableCommitsRollsBackAndDetectsConflicts() throws Exception {
        SimpleTable<Person> table = new SimpleTable<>(Person.class);
        table.write(new Person(1, "ann", 30, "Oslo"));
        // The write is only pending, so rollback drops it and the row is never visible.
        table.rollback();
        assertNull(table.readById(1));
        table.write(new Person(1, "ann", 30, "Oslo"));
        // Pending writes are counted apart from size until commit moves them in.
        assertEquals(1, table.getPendingSize());
        table.commit();
        assertEquals(1, table.size());

        assertEquals("ann", table.readById(1).getName());
        // Another thread takes id 1 and commits, and get() waits for it. The removal is therefore
        // committed before this thread writes again.
        CompletableFuture.runAsync(() -> {
            table.takeById(1);
            table.commit();
        }).get();
        table.write(new Person(1, "ann", 31, "Oslo"));
        // This thread read id 1 before the other thread removed it, and the test expects its later
        // write of id 1 to fail at commit with LockException. The table then stays empty.
        assertThrows(LockException.class, table::commit);
        assertEquals(0, table.size());
    }

    @Test
    void notifyingTableTellsListenersOldAndNewEntries() {
        // Each event is recorded as old city, ">", new city. The old side shows "-" when there is
        // no old entry, and the new side shows "removed" for a removed entry.
        NotifyingTable<Person> table = new NotifyingTable<>(Person.class, null);
        List<String> heard = new ArrayList<>();
        TableListener<Person> listener = (src, oldEntry, newEntry) -> heard.add(
                (oldEntry == null ? "-" : oldEntry.getSpaceEntry().getCity()) + ">"
                        + (newEntry.isRemoved() ? "removed" : newEntry.getSpaceEntry().getCity()));
        table.addTableListener(listener);
        table.write(new Person(1, "ann", 30, "Oslo"));
        table.write(new Person(1, "ann", 30, "Rome"));
        // The first write has no old entry ("->Oslo"), the rewrite of id 1 gives "Oslo>Rome", and
        // the take gives "Rome>removed". The write of bob after removal is not heard.
        table.take(byName("ann"));
        table.removeTableListener(listener);
        table.write(new Person(2, "bob", 30, "Bern"));
        assertEquals(Arrays.asList("->Oslo", "Oslo>Rome", "Rome>removed"), heard);

        // a listener that removes itself from its callback, ahead of another one
        table.addTableListener(new TableListener<Person>() {
            public void tableChangeEvent(Object src, Entry<Person> oldEntry, Entry<Person> newEntry) {
                heard.add("once");
                // The listener removes itself while the table is delivering an event. The expected
                // list shows it fires once, and the other listener still gets that same first
                // event.
                table.removeTableListener(this);
            }
        });
        table.addTableListener(listener);
        table.write(new Person(3, "cid", 30, "Oslo"));
        table.write(new Person(3, "cid", 30, "Rome"));
        // subList(3) skips the three entries heard before the listener was removed.
        assertEquals(Arrays.asList("once", "->Oslo", "Oslo>Rome"), heard.subList(3, heard.size()));
        // bob and cid remain; ann was taken.
        assertEquals(2, table.size());
    }

    @Test
    void timestampsComeFromTheProvider() {
        // A one-element array lets the provider lambda see the time the test changes later.
        Date[] now = { new Date(1000) };
        SimpleSpace space = new SimpleSpace(new SpaceConfig(), () -> now[0]);
        space.write(new Stamped("a"));
        space.commit();
        Stamped first = space.readById(Stamped.class, "a");
        assertEquals(1000, first.getCreateTime().getTime());
        assertEquals(1000, first.getUpdateTime().getTime());

        now[0] = new Date(5000);
        space.write(first);
        space.commit();
        Stamped second = space.readById(Stamped.class, "a");
        // A rewrite keeps the first createTime of 1000 and moves only updateTime, to 5000.
        assertEquals(1000, second.getCreateTime().getTime());
        assertEquals(5000, second.getUpdateTime().getTime());

        // This provider returns null, and the test expects the system clock to be used instead, so
        // createTime is at least the time taken just before the write.
        SimpleUnsafeTable<Stamped> table = new SimpleUnsafeTable<>(Stamped.class, () -> null);
        long before = System.currentTimeMillis();
        table.write(new Stamped("b"));
        assertTrue(table.readById("b").getCreateTime().getTime() >= before, "no time from the provider: the clock");
    }
}
