/*
 * Checks TakeManager. Each Note is handed to its handler once, in write order per thread id, with
 * different thread ids running at the same time, and handled records are taken from the space. It
 * also checks that a registered SQL query filters records and that updatable records merge while
 * their thread id is locked. Registration rules are checked last. Each test waits on shared state,
 * the space and a synchronized list of handled labels, by polling with a ten-second limit.
 */
package org.bririlio.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.model.Note;
import org.bririlio.model.Person;
import org.bririlio.space.SimpleSpace;
import org.bririlio.table.query.SimpleSqlQuery;
import org.junit.jupiter.api.Test;

/** Per-key ordered message processing. */
class TakeManagerTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty space
     * and an empty list.
     */
    final SimpleSpace space = new SimpleSpace();
    /**
     * Handlers add to this list from pool threads, so it is synchronized.
     */
    final List<String> handled = Collections.synchronizedList(new ArrayList<>());

    /**
     * Polls every 10 ms for up to ten seconds, then asserts, so a stuck manager fails the test
     * instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "not reached within 10 s");
    }

    List<String> handledFor(String user) {
        // A stream over a synchronized list is not locked by the list itself, so the lock is held
        // by hand while copying.
        synchronized (handled) {
            return handled.stream().filter(s -> s.startsWith(user)).collect(Collectors.toList());
        }
    }

    /**
     * Waits until no thread whose name starts with either prefix is alive, showing that shutdown
     * stopped the pollers.
     */
    static void pollersGone() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("takemanager-") || t.getName().startsWith("takescheduler-")));
    }

    @Test
    void eachMessageOnceInOrderPerThreadIdAndInParallelAcrossIds() throws Exception {
        TakeManager<String> manager = new TakeManager<>(space, String.class, 4);
        CountDownLatch benStarted = new CountDownLatch(1);
        // amy1 blocks until ben's first note has begun. It can pass within 5 s only if the two
        // users are handled at the same time.
        TakeHandler<Note> handler = note -> {
            if (note.getUser().equals("ben")) {
                benStarted.countDown();
            } else if (note.getText().equals("1")) {
                try {
                    // amy's first message waits for ben's: both run at once
                    assertTrue(benStarted.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            handled.add(note.getUser() + note.getText());
        };
        // A Note with all fields null matches every Note.
        manager.register(handler, new Note());
        manager.start();
        // amy gets ids 1 to 5 and ben gets 11 to 15, so all ten keys differ while the texts
        // repeat.
        for (int i = 1; i <= 5; i++) {
            space.write(new Note(i, "amy", "" + i));
            space.write(new Note(10 + i, "ben", "" + i));
        }
        space.commit();
        // Waits for all ten handled notes and an idle manager before checking per-user order.
        await(() -> handled.size() == 10 && manager.isProcessingFinished());
        assertEquals(Arrays.asList("amy1", "amy2", "amy3", "amy4", "amy5"), handledFor("amy"));
        assertEquals(Arrays.asList("ben1", "ben2", "ben3", "ben4", "ben5"), handledFor("ben"));
        assertEquals(0, space.size(Note.class), "handled messages are taken");
        manager.shutdown();
        pollersGone();
        // A note written after shutdown must not be handled; the sleep gives a poller time to show
        // up if one were left.
        space.write(new Note(99, "amy", "late"));
        space.commit();
        Thread.sleep(100);
        assertEquals(10, handled.size());
    }

    @Test
    void registeredQueryFiltersAndUpdatableRecordsMerge() throws Exception {
        TakeManager<String> manager = new TakeManager<>(space, String.class);
        TakeHandler<Note.Updatable> handler = note -> handled.add(note.getUser() + ":" + note.getText());
        // The query matches only amy's notes, so ben's note is never handled.
        manager.register(handler, new SimpleSqlQuery<>("SELECT * FROM org.bririlio.model.Note$Updatable WHERE user = 'amy'", Note.Updatable.class));
        // Locking amy before start keeps her records unassigned, so v1 and v2 meet in the queue
        // and merge.
        manager.lockThread("amy");
        manager.start();
        space.write(new Note.Updatable(1, "amy", "v1"));
        space.write(new Note.Updatable(2, "ben", "not for this query"));
        space.commit();
        space.write(new Note.Updatable(1, "amy", "v2"));
        space.commit();
        // No running take and one unassigned entry show that v1 and v2 have collapsed into one
        // record.
        await(() -> manager.getBusyTakeCount() == 0 && manager.getUnassignedSize() == 1);
        manager.unlockThread("amy");
        await(manager::isProcessingFinished);
        // Only the merged v2 reaches the handler.
        assertEquals(Arrays.asList("amy:v2"), handled);
        // Updatable records are handled but not taken, so amy's and ben's both remain.
        assertEquals(2, space.size(Note.Updatable.class), "updatable records stay in the space");
        manager.shutdown();
    }

    @Test
    void registrationRules() {
        TakeManager<String> manager = new TakeManager<>(space, String.class, 1);
        TakeHandler<Person> person = p -> { };
        TakeHandler<Note> note = n -> { };
        // Person has no @ThreadId getter, so it cannot be registered.
        assertThrows(IllegalArgumentException.class, () -> manager.register(person, new Person()));
        // A manager keyed by Integer rejects Note, whose thread id getter returns a String.
        assertThrows(IllegalArgumentException.class, () -> new TakeManager<>(space, Integer.class, 1).register(note, new Note()));
        manager.start();
        // Once started, a manager rejects both further registration and a second start.
        assertThrows(IllegalOperationException.class, () -> manager.register(note, new Note()));
        assertThrows(IllegalOperationException.class, manager::start);
        manager.shutdown();
    }
}
