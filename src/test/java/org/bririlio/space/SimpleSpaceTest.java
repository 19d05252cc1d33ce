/*
 * Tests SimpleSpace transactions with Person objects. It covers thread-local pending changes,
 * rollback, reads and takes by template, id and query, replacement by key, conflicts found at
 * commit, explicit locks, timed takes, and record listener callbacks. Pending changes belong to
 * the thread that made them. Tests therefore use CompletableFuture to act from a pool thread when
 * they need a second transaction. JUnit builds a new instance for each test method, so each test
 * starts with an empty space.
 */
package org.bririlio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.exception.LockException;
import org.bririlio.model.Person;
import org.bririlio.table.query.MatchAllQuery;
import org.bririlio.table.query.TemplateQuery;
import org.junit.jupiter.api.Test;

class SimpleSpaceTest {

    final SimpleSpace space = new SimpleSpace();

    /**
     * All the people go into one transaction, committed on the calling thread.
     */
    void writeAll(Person... people) {
        for (Person p : people) {
            space.write(p);
        }
        space.commit();
    }

    /**
     * Unset fields do not restrict the match. For example, a template with only city "Oslo" picks
     * ids 1 and 3 out of 1, 2 and 3.
     */
    static Person template(String name, String city) {
        Person t = new Person();
        t.setName(name);
        t.setCity(city);
        return t;
    }

    @Test
    void committedObjectsReadBackRolledBackOnesDoNotAndTakeRemoves() {
        writeAll(new Person(1, "ann", 30, "Oslo"), new Person(2, "bob", 40, "Rome"));
        space.write(new Person(3, "cid", 50, "Oslo"));
        // Rolling back drops the pending Person 3, so only ids 1 and 2 count and readById(3) is
        // null.
        space.rollback();

        assertEquals(2, space.size(Person.class));
        assertEquals("ann", space.read(template("ann", null)).getName());
        assertNull(space.readById(Person.class, 3));
        // An empty Person works as a template that matches every row.
        assertEquals(Arrays.asList(1, 2), Person.ids(space.readMultiple(new Person())));

        // Only bob lives in Rome, so id 2 is taken. The commit makes the removal final, leaving a
        // size of 1.
        Person taken = space.take(template(null, "Rome"));
        space.commit();
        assertEquals(2, taken.getId());
        assertEquals(1, space.size());
        assertEquals(Arrays.asList(Person.class), space.getTableClasses());
    }

    @Test
    void byIdAndByIdOf() {
        writeAll(new Person(1, "ann", 30, "Oslo"), new Person(2, "bob", 40, "Rome"), new Person(3, "cid", 50, "Oslo"));
        assertEquals("bob", space.readById(Person.class, 2).getName());
        Person key = new Person();
        key.setId(3);
        assertEquals("cid", space.readByIdOf(key).getName());
        // Ann and cid are both removed inside one open transaction. Taking id 1 again then returns
        // null.
        assertEquals("ann", space.takeById(Person.class, 1).getName());
        assertEquals("cid", space.takeByIdOf(key).getName());
        assertNull(space.takeById(Person.class, 1), "already taken in this transaction");
        space.commit();
        assertEquals(Arrays.asList(2), Person.ids(space.readMultiple(new MatchAllQuery<>(Person.class))));
        // Asking for a class that was never written returns null instead of throwing.
        assertNull(space.readById(String.class, "no table"));
    }

    @Test
    void multipleByTemplateAndClear() {
        writeAll(new Person(1, "ann", 30, "Oslo"), new Person(2, "bob", 40, "Rome"), new Person(3, "cid", 50, "Oslo"));
        assertEquals(Arrays.asList(1, 3), Person.ids(space.readMultiple(template(null, "Oslo"))));
        // The second argument caps the result at 1 of the 2 Oslo matches.
        assertEquals(1, space.readMultiple(template(null, "Oslo"), 1).size());
        // Both Oslo people are taken. The rollback returns them, bringing the size back to 3.
        assertEquals(Arrays.asList(1, 3), Person.ids(space.takeMultiple(template(null, "Oslo"))));
        assertEquals(Arrays.asList(2), Person.ids(space.readMultiple(new Person())), "own takes are seen before commit");
        space.rollback();
        assertEquals(3, space.size());

        // clear(Person.class) empties one table and clear() empties them all. Both show a size of
        // 0 straight away, with no commit.
        space.clear(Person.class);
        assertEquals(0, space.size(Person.class));
        writeAll(new Person(4, "dan", 20, "Oslo"));
        space.clear();
        assertEquals(0, space.size());
    }

    @Test
    void updateReplacesTheRecordAndKeepsOneKey() {
        writeAll(new Person(1, "ann", 30, "Oslo"));
        // Writing the same id again replaces the record. Its old city no longer matches a
        // template, while its name still finds exactly one row.
        writeAll(new Person(1, "ann", 31, "Bern"));
        assertEquals(1, space.size());
        assertEquals("Bern", space.readById(Person.class, 1).getCity());
        assertTrue(space.readMultiple(template(null, "Oslo")).isEmpty());
        assertEquals(1, space.readMultiple(template("ann", null)).size());
    }

    @Test
    void writesOfOneThreadAreInvisibleToAnotherUntilCommit() throws Exception {
        space.write(new Person(1, "ann", 30, "Oslo"));
        assertEquals("ann", space.readById(Person.class, 1).getName());
        // The pool thread has its own transaction and does not see this thread's pending write.
        assertNull(CompletableFuture.supplyAsync(() -> space.readById(Person.class, 1)).get());
        space.commit();
        assertEquals("ann", CompletableFuture.supplyAsync(() -> space.readById(Person.class, 1)).get().getName());
    }

    @Test
    void conflictingCommitThrowsLockException() throws Exception {
        writeAll(new Person(1, "ann", 30, "Oslo"));
        assertEquals(30, space.readById(Person.class, 1).getAge());
        // another thread changes the same key and commits first
        CompletableFuture.runAsync(() -> {
            space.write(new Person(1, "ann", 31, "Oslo"));
            space.commit();
        }).get();
        space.write(new Person(1, "ann", 32, "Oslo"));
        assertThrows(LockException.class, space::commit);
        assertEquals(31, space.readById(Person.class, 1).getAge(), "the loser was rolled back");
    }

    @Test
    void newKeyWrittenByTwoThreadsConflicts() throws Exception {
        // Key 7 did not exist before. Both threads insert it, the pool thread commits first, and
        // this thread's commit fails.
        space.write(new Person(7, "ann", 30, "Oslo"));
        CompletableFuture.runAsync(() -> {
            space.write(new Person(7, "bob", 30, "Oslo"));
            space.commit();
        }).get();
        assertThrows(LockException.class, space::commit);
    }

    @Test
    void lockedKeysRefuseAnotherThreadsLock() throws Exception {
        writeAll(new Person(1, "ann", 30, "Oslo"));
        space.write(new Person(1, "ann", 33, "Oslo"));
        // The lock holds this thread's pending change to key 1. The pool thread's commit of the
        // same key then fails, and the exception is returned so the assertion runs here.
        space.lock();
        Throwable other = CompletableFuture.supplyAsync(() -> {
            space.write(new Person(1, "ann", 34, "Oslo"));
            try {
                space.commit();
                return null;
            } catch (LockException e) {
                // The cast makes supplyAsync infer Throwable, so null and the exception share one
                // result type.
                return (Throwable) e;
            }
        }).get();
        assertTrue(other instanceof LockException);
        // After unlock, this thread's commit succeeds and its age 33 is the one stored.
        space.unlock();
        space.commit();
        assertEquals(33, space.readById(Person.class, 1).getAge());
    }

    @Test
    void timedTakeGetsWhatAnotherThreadCommitsAndNullAfterTimeout() throws Exception {
        Person tmpl = template("late", null);
        CompletableFuture<Person> waiting = CompletableFuture.supplyAsync(() -> {
            // The take waits up to 5000 ms. Its commit finishes the removal, which is why the size
            // is 0 afterwards.
            Person p = space.take(tmpl, 5000);
            space.commit();
            return p;
        });
        // The pause lets the take usually be waiting already when the matching commit lands, which
        // exercises the wake-up path.
        Thread.sleep(100);
        writeAll(new Person(9, "late", 1, "Oslo"));
        assertEquals(9, waiting.get(5, TimeUnit.SECONDS).getId());
        assertEquals(0, space.size());

        long start = System.currentTimeMillis();
        // Nothing named "late" is left, so the take returns null once 200 ms have passed. The
        // check allows 190 ms for timer granularity.
        assertNull(space.take(new TemplateQuery<>(tmpl), 200));
        assertTrue(System.currentTimeMillis() - start >= 190);
    }

    @Test
    void recordListenerHearsEachWriteAndTakeOnce() throws Exception {
        List<String> heard = new ArrayList<>();
        space.setSpaceRecordListener(new SpaceRecordListener() {
            public <T> void write(T message) {
                heard.add("write " + ((Person) message).getId());
            }

            public <T> void takeByIdOf(T message) {
                heard.add("take " + ((Person) message).getId());
            }
        });
        writeAll(new Person(1, "ann", 30, "Oslo"), new Person(2, "bob", 40, "Rome"), new Person(3, "cid", 50, "Oslo"));
        // Three forms of take are used: by template, by template with a timeout, and by id. Each
        // must be reported once through takeByIdOf.
        space.take(template("ann", null));
        space.take(template("bob", null), 100);
        space.takeById(Person.class, 3);
        space.commit();
        assertEquals(Arrays.asList("write 1", "write 2", "write 3", "take 1", "take 2", "take 3"), heard);

        heard.clear();
        // Takes that find nothing, whether plain, by id or timed, produce no callback.
        assertNull(space.take(template("ann", null)));
        assertNull(space.takeById(Person.class, 3));
        assertNull(space.take(template("ann", null), 50));
        // A take that waits and succeeds after another thread's commit is reported once, after
        // that write.
        CompletableFuture<Person> waiting = CompletableFuture.supplyAsync(() -> space.take(template("dan", null), 5000));
        Thread.sleep(150);
        writeAll(new Person(4, "dan", 1, "Oslo"));
        assertEquals(4, waiting.get(5, TimeUnit.SECONDS).getId());
        assertEquals(Arrays.asList("write 4", "take 4"), heard);
    }
}
