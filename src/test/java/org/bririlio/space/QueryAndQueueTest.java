/*
 * Tests reads and message queues on a SimpleSpace. Template queries treat a null field as matching
 * anything, and can be capped by entry count or limited to indexed fields. Queues are registered
 * by template or by SQL. Only committed matching writes reach them, in write order, and they start
 * with matching rows already in the table. A queue can be waited on, and an interrupt during the
 * wait is reported. Local and updatable records are covered last.
 */
package org.bririlio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.model.Note;
import org.bririlio.model.Person;
import org.bririlio.table.query.MatchAllQuery;
import org.bririlio.table.query.SimpleSqlQuery;
import org.bririlio.table.query.TemplateQuery;
import org.junit.jupiter.api.Test;

/** Query by example, match-all, message queues and local / updatable records. */
class QueryAndQueueTest {

    /**
     * A new space for each test method.
     */
    final SimpleSpace space = new SimpleSpace();

    /**
     * Four people: two named ann, three aged 30 and three in Rome, with ids chosen so that each
     * template picks a different set.
     */
    void people() {
        space.write(new Person(1, "ann", 30, "Oslo"));
        space.write(new Person(2, "bob", 30, "Rome"));
        space.write(new Person(3, "ann", 40, "Rome"));
        space.write(new Person(4, "dan", 30, "Rome"));
        space.commit();
    }

    /**
     * Leaves id null, so only the given fields constrain the template.
     */
    static Person person(String name, Integer age, String city) {
        Person t = new Person();
        t.setName(name);
        t.setAge(age);
        t.setCity(city);
        return t;
    }

    @Test
    void templateNullFieldsMatchAnythingAndMaxEntriesCaps() {
        people();
        // Only name is set: ids 1 and 3 are both ann.
        assertEquals(Arrays.asList(1, 3), Person.ids(space.readMultiple(new TemplateQuery<>(person("ann", null, null)))));
        // 30 and Rome give ids 2 and 4; id 1 is in Oslo and id 3 is 40.
        assertEquals(Arrays.asList(2, 4), Person.ids(space.readMultiple(new TemplateQuery<>(person(null, 30, "Rome")))));
        assertEquals(Arrays.asList(3), Person.ids(space.readMultiple(new TemplateQuery<>(person("ann", null, "Rome")))));
        assertTrue(space.readMultiple(new TemplateQuery<>(person("zed", null, null))).isEmpty());
        // Every set field must match: ann aged 30 lives in Oslo, and ann in Rome is 40.
        assertTrue(space.readMultiple(new TemplateQuery<>(person("ann", 30, "Rome"))).isEmpty());
        // An empty template matches all four; a cap of 2 returns two of them, here ids 1 and 2,
        // and a cap of 0 returns none.
        assertEquals(Arrays.asList(1, 2), Person.ids(space.readMultiple(new TemplateQuery<>(new Person(), 2))));
        assertTrue(space.readMultiple(new TemplateQuery<>(new Person(), 0)).isEmpty());
        assertEquals(4, space.readMultiple(new MatchAllQuery<>(Person.class)).size());
    }

    @Test
    void indexedOnlyRejectsANonIndexedConstraint() {
        people();
        // With the third argument true only indexed fields may constrain. name alone passes, while
        // adding the unindexed city throws.
        assertEquals(2, space.readMultiple(new TemplateQuery<>(person("ann", null, null), 10, true)).size());
        assertThrows(IllegalOperationException.class,
                () -> space.readMultiple(new TemplateQuery<>(person("ann", null, "Rome"), 10, true)));
    }

    @Test
    void committedMatchingWritesArriveInOrder() {
        // Registering this template makes a queue for amy's notes only.
        Note tmpl = new Note(null, "amy", null);
        space.registerMessageQueue(tmpl);
        space.write(new Note(2, "amy", "first"));
        space.write(new Note(1, "amy", "second"));
        space.write(new Note(3, "ben", "other user"));
        // Writes reach the queue only at commit.
        assertNull(space.getNextMessage(tmpl), "nothing before commit");
        space.commit();
        // ben's note does not match, so two notes are queued.
        assertEquals(2, space.getMessageQueueSize(new TemplateQuery<>(tmpl)));
        // The queue follows write order, not key order: id 2 comes before id 1.
        assertEquals("first", space.getNextMessage(tmpl).getText());
        assertEquals("second", space.getNextMessage(tmpl, 10).getText());
        // The timed call returns null when nothing arrives within 10 ms.
        assertNull(space.getNextMessage(tmpl, 10));
        assertEquals(3, space.size(Note.class), "a queue does not take from the table");

        // With the thread interrupted, the 5 s wait returns null and the space records the
        // interrupt.
        Thread.currentThread().interrupt();
        assertNull(space.getNextMessage(tmpl, 5000));
        assertTrue(space.isInterrupted());
        // Rollback clears the interrupt flag, as commit does; the check below confirms the flag is
        // clear afterwards.
        space.rollback();
        space.write(new Note(4, "amy", "after the interrupt"));
        space.commit();
        assertEquals("after the interrupt", space.getNextMessage(tmpl, 10).getText());
        assertFalse(space.isInterrupted(), "commit and rollback clear the flag");

        space.unregisterMessageQueue(tmpl);
        // After unregistering, asking the queue for a message throws, and the size of a queue for
        // any unregistered query is 0.
        assertThrows(IllegalArgumentException.class, () -> space.getNextMessage(tmpl));
        assertEquals(0, space.getMessageQueueSize(new TemplateQuery<>(new Person())));
    }

    @Test
    void sqlQueuesGetTheCommittedRowsThatReadMultipleReturns() {
        String[] conditions = { "age > 30", "age >= 40", "age < 40", "age <= 30", "age = 30", "age != 30",
            "name LIKE 'b%'", "name NOT LIKE 'b%'", "city IS NULL", "city IS NOT NULL",
            "name = city", "name != city", "name > city", "name >= city", "name < city", "name <= city",
            "name NOT LIKE 'an+'" };
        // two nulls are not less than each other; '+' is no regular expression
        Map<String, List<Integer>> exactly = Map.of("name < city", Arrays.asList(5, 6),
            "name NOT LIKE 'an+'", Arrays.asList(1, 2, 3, 4, 5));
        // Each condition gets a fresh space, with its queue registered before the writes so that
        // only the commit feeds it.
        for (String condition : conditions) {
            SimpleSpace s = new SimpleSpace();
            SimpleSqlQuery<Person> query = new SimpleSqlQuery<>("SELECT * FROM org.bririlio.model.Person WHERE " + condition, Person.class);
            s.registerMessageQueue(query);
            // The seven rows put nulls in name, age and city, including ids 4 and 7 where name and
            // city are equal or both null.
            s.write(new Person(1, "ann", 30, "Oslo"));
            s.write(new Person(2, "bob", 40, "Rome"));
            s.write(new Person(3, "cid", 50, null));
            s.write(new Person(4, "Bern", null, "Bern"));
            s.write(new Person(5, "b%", 20, "bar"));
            s.write(new Person(6, null, 30, "Oslo"));
            s.write(new Person(7, null, 60, null));
            s.commit();
            List<Person> queued = new ArrayList<>();
            // Drains the queue until it returns null.
            for (Person next = s.getNextMessage(query); next != null; next = s.getNextMessage(query)) {
                queued.add(next);
            }
            // readMultiple on the same query gives the reference set the queue must equal.
            List<Integer> expected = Person.ids(s.readMultiple(query));
            // Every condition must split the rows: never none and never all seven.
            assertTrue(!expected.isEmpty() && expected.size() < 7, condition);
            assertEquals(expected, Person.ids(queued), condition);
            // Two conditions are pinned exactly. name < city holds for 5 ("b%" < "bar") and for 6,
            // whose null name is less than Oslo, but not for 7 with two nulls. 'an+' matches no
            // name literally, so NOT LIKE keeps ids 1 to 5 and drops the null names 6 and 7.
            assertEquals(exactly.getOrDefault(condition, expected), expected, condition);
        }
    }

    @Test
    void queueStartsWithWhatTheTableHoldsAndWaitsForCommits() throws Exception {
        // Committed before the queue exists, yet registering loads it into the queue.
        space.write(new Note(1, "amy", "old"));
        space.commit();
        Note tmpl = new Note(null, "amy", null);
        space.registerMessageQueue(tmpl);
        assertEquals(1, space.getRegisteredMessageQueueQueries(Note.class).size());
        assertEquals("old", space.getNextMessage(tmpl).getText());

        // Blocks on another thread until the commit below delivers a note.
        CompletableFuture<Note> waiting = CompletableFuture.supplyAsync(() -> space.getNextMessage(tmpl, 5000));
        // Lets the waiter start blocking before the write.
        Thread.sleep(100);
        space.write(new Note(2, "amy", "new"));
        space.commit();
        assertEquals("new", waiting.get(5, TimeUnit.SECONDS).getText());

        // Written and then taken in one transaction, so the commit queues nothing.
        space.write(new Note(3, "amy", "taken before commit"));
        space.takeById(Note.class, 3);
        space.commit();
        assertNull(space.getNextMessage(tmpl));
    }

    @Test
    void localRecordsNeedAMatchingQueueAndStayOutOfTheTable() {
        // A Local record is refused while no registered queue matches it.
        assertThrows(IllegalArgumentException.class, () -> space.write(new Note.Local(1, "amy", "x")));
        Note.Local tmpl = new Note.Local(null, "amy", null);
        space.registerMessageQueue(tmpl);
        // ben does not match the amy template, so this is refused as well.
        assertThrows(IllegalArgumentException.class, () -> space.write(new Note.Local(1, "ben", "x")));
        space.write(new Note.Local(1, "amy", "hello"));
        space.commit();
        assertEquals("hello", space.getNextMessage(tmpl).getText());
        // Delivered through the queue but never stored in the table.
        assertEquals(0, space.size(Note.Local.class));
    }

    @Test
    void updatableRecordsCollapseQueuedUpdates() {
        Note.Updatable tmpl = new Note.Updatable();
        space.registerMessageQueue(tmpl);
        space.write(new Note.Updatable(1, "amy", "v1"));
        space.commit();
        space.write(new Note.Updatable(2, "amy", "other"));
        space.commit();
        space.write(new Note.Updatable(1, "amy", "v2"));
        space.commit();
        assertEquals("v2", space.getNextMessage(tmpl).getText());
        assertEquals("other", space.getNextMessage(tmpl).getText());
        assertNull(space.getNextMessage(tmpl));
    }
}
