/*
 * Tests the wrappers that sit in front of a space. These are SharedSpace in each role,
 * ControlledFailoverBririLio stacked two deep over a SimpleFailoverBririLio, BririLioDelegator
 * with and without its own id, and record listeners set through wrappers. Uncommitted changes are
 * visible only to the thread that made them. readElsewhere uses this to tell whether a wrapper
 * committed on its own.
 */
package org.bririlio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.failover.FailoverState;
import org.bririlio.model.Person;
import org.bririlio.util.UniqueId;
import org.junit.jupiter.api.Test;

/** SharedSpace, ControlledFailoverBririLio, BririLioDelegator, and record hooks on wrappers. */
class WrappersTest {

    /**
     * Runs readById on a pool thread and waits for it, so the result reflects committed state
     * only.
     */
    static Person readElsewhere(BririLio space, int id) throws Exception {
        return CompletableFuture.supplyAsync(() -> space.readById(Person.class, id)).get();
    }

    @Test
    void embeddedStampsPartitionZeroOnACopy() throws Exception {
        SimpleSpace space = new SimpleSpace();
        SharedSpace embedded = new SharedSpace(space, SharedSpace.Role.EMBEDDED);
        Person ann = new Person(1, "ann", 30, "Oslo");
        // Partition 0 lands on a stored copy, while the caller's ann object keeps a null
        // partition.
        embedded.write(ann);
        assertNull(ann.getPartition(), "the caller's object is untouched");
        assertEquals(0, embedded.readById(Person.class, 1).getPartition());
        Person bob = new Person(2, "bob", 40, "Rome");
        bob.setPartition(7);
        embedded.write(bob);
        // A partition the caller set is kept, not replaced by 0.
        assertEquals(7, embedded.readById(Person.class, 2).getPartition());
        assertEquals(0, embedded.getPartitionId());
        assertNull(readElsewhere(space, 1), "EMBEDDED leaves committing to the caller");
        embedded.commit();
        assertEquals(FailoverState.PRIMARY, embedded.getFailoverState());
    }

    @Test
    void remoteCommittedCommitsEachCallAndRemoteDoesNot() throws Exception {
        SimpleSpace space = new SimpleSpace();
        // REMOTE_COMMITTED commits every call at once. The write and the take are each visible
        // from another thread right away, and no partition is stamped.
        SharedSpace committed = new SharedSpace(space, SharedSpace.Role.REMOTE_COMMITTED);
        committed.write(new Person(1, "ann", 30, "Oslo"));
        assertEquals("ann", readElsewhere(space, 1).getName());
        assertNull(readElsewhere(space, 1).getPartition());
        committed.takeById(Person.class, 1);
        assertNull(readElsewhere(space, 1));

        // REMOTE, like EMBEDDED, leaves the commit to the caller. Its pending writes are visible
        // only on this thread until commit.
        SharedSpace remote = new SharedSpace(space, SharedSpace.Role.REMOTE);
        remote.write(new Person(2, "bob", 40, "Rome"));
        assertNull(readElsewhere(space, 2));
        remote.write(new Person(3, "cid", 40, "Rome"));
        // The template matches age 40 only. Bob and cid are both pending at 40, and the limit
        // keeps one.
        assertEquals(1, remote.readMultiple(new Person(null, null, 40, null), 1).size());
        remote.commit();
        // Ann was already taken, so the commit leaves bob and cid.
        assertEquals(2, space.size());
        assertEquals(true, remote.isRemoteSpace());
        assertNull(remote.getPartitionId());
    }

    @Test
    void controlledStateOverridesTheDelegateAndNotifies() {
        SimpleFailoverBririLio bottom = new SimpleFailoverBririLio();
        ControlledFailoverBririLio controlled = new ControlledFailoverBririLio(bottom);
        ControlledFailoverBririLio outer = new ControlledFailoverBririLio(controlled);
        // The lookup passes through both wrappers down to the bottom space.
        assertSame(bottom, outer.getBottomLevelFailoverBririLio());
        List<String> heard = new ArrayList<>();
        // This subclass of Heard records into the local list, not into its own field.
        controlled.addFailoverStateListener(new ReplicationTest.Heard() {
            @Override
            public void failoverStateChangeAfter(FailoverState before, FailoverState after) {
                heard.add(before + ">" + after);
            }
        });

        // Before start the request does not show: the state stays INITIALIZING until start, then
        // reads PRIMARY.
        controlled.changeFailoveState(FailoverState.PRIMARY);
        assertEquals(FailoverState.INITIALIZING, controlled.getFailoverState(), "the delegate has not started");
        controlled.start();
        assertEquals(FailoverState.PRIMARY, controlled.getFailoverState());
        // The outer wrapper reports its own state, which was never changed, even though the inner
        // one now says PRIMARY.
        assertEquals(FailoverState.INITIALIZING, outer.getFailoverState(), "until its state is changed");
        controlled.changeFailoveState(FailoverState.BACKUP);
        assertEquals(FailoverState.BACKUP, controlled.getFailoverState());
        // INITIALIZING cannot be requested. The rejected call adds nothing, so exactly the two
        // accepted changes are heard.
        assertThrows(IllegalArgumentException.class, () -> controlled.changeFailoveState(FailoverState.INITIALIZING));
        assertEquals(Arrays.asList("INITIALIZING>PRIMARY", "PRIMARY>BACKUP"), heard);

        // Even while reporting BACKUP, the wrapper passes the write and commit to the bottom
        // space.
        controlled.write(new Person(1, "ann", 30, "Oslo"));
        controlled.commit();
        assertEquals(1, bottom.size());
        controlled.shutdown();
    }

    @Test
    void delegatorForwardsAndKeepsItsOwnId() {
        SimpleSpace space = new SimpleSpace();
        // The wrapper built without an id reports the wrapped space's id. The one given a UniqueId
        // reports that id instead.
        BririLioDelegator plain = new BririLioDelegator(space);
        UniqueId id = new UniqueId("mine");
        BririLioDelegator named = new BririLioDelegator(plain, id);
        named.write(new Person(1, "ann", 30, "Oslo"));
        named.commit();
        assertEquals("ann", space.readById(Person.class, 1).getName());
        // The take goes through plain, and the rollback puts ann back.
        assertEquals(1, plain.takeMultiple(new Person()).size());
        plain.rollback();
        assertEquals(space.getSpaceInstanceId(), plain.getSpaceInstanceId());
        assertEquals(id, named.getSpaceInstanceId());
    }

    @Test
    void recordListenerOnWrappersHearsWritesAndTakes() {
        List<String> heard = new ArrayList<>();
        SpaceRecordListener listener = new SpaceRecordListener() {
            public <T> void write(T message) {
                heard.add("write " + ((Person) message).getId());
            }

            public <T> void takeByIdOf(T message) {
                heard.add("take " + ((Person) message).getId());
            }
        };
        SimpleFailoverBririLio failover = new SimpleFailoverBririLio();
        failover.setSpaceRecordListener(listener);
        failover.start();
        failover.write(new Person(1, "ann", 30, "Oslo"));
        failover.commit();
        failover.takeById(Person.class, 1);
        failover.commit();

        SimpleSpace space = new SimpleSpace();
        // The listener is set through a delegator that is then dropped. Writes and takes made on
        // the same space via SharedSpace are still heard, so the listener sits on the space
        // itself.
        new BririLioDelegator(space).setSpaceRecordListener(listener);
        SharedSpace shared = new SharedSpace(space, SharedSpace.Role.REMOTE_COMMITTED);
        shared.write(new Person(2, "bob", 40, "Rome"));
        shared.take(new Person(2, null, null, null));
        // Each object is written and taken once, in that order, across both spaces.
        assertEquals(Arrays.asList("write 1", "take 1", "write 2", "take 2"), heard);
        failover.shutdown();
    }
}
