/*
 * Exercises file backup and recovery, and cluster replication between spaces, all within one JVM.
 * The file tests write and commit through one space and shut it down. They then open new spaces on
 * the same backup name under a temporary directory, so each later space reads back what the
 * earlier ones committed. The cluster tests build two failover spaces on one JvmCluster, using a
 * generator that keeps every transport it makes and counts sync calls. They then check roles, the
 * contents replicated to the backup, and takeover when the primary shuts down. The last test
 * drives BririLioSystem, which hands out primary, backup and remote spaces, and swaps roles twice
 * with failover.
 */
package org.bririlio.space;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.bririlio.exception.BackupSpaceException;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.exception.InitializationException;
import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.model.Dept;
import org.bririlio.model.Person;
import org.bririlio.replicator.AppendingObjectOutputStream;
import org.bririlio.replicator.record.AddRecord;
import org.bririlio.replicator.record.Record;
import org.bririlio.specific.BririLioAccessor;
import org.bririlio.thread.ContextId;
import org.bririlio.transport.specific.JvmAddress;
import org.bririlio.transport.specific.JvmCluster;
import org.bririlio.transport.specific.JvmTransport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File backup and recovery, and primary/backup replication in one JVM. */
class ReplicationTest {

    /**
     * JUnit gives each test method its own empty directory, so backup files from one test are
     * never recovered by another.
     */
    @TempDir
    Path dir;

    /**
     * Turns on file backup under the temp directory with base name "space". When recover is true,
     * start reads the existing backup back into the space. The second test appends to "space.live"
     * in the same directory, and the recovering space must pick that up.
     */
    SpaceConfig fileConfig(boolean recover) {
        SpaceConfig config = new SpaceConfig();
        config.setFileBackup(true);
        config.setFileRecover(recover);
        config.setBackupFileName(dir.resolve("space").toString());
        return config;
    }

    /**
     * Spaces built from the same generator and the same cluster name join one cluster. The
     * generator is asked for their transports.
     */
    static SpaceConfig clusterConfig(ClusterTransportGenerator generator, String name) {
        SpaceConfig config = new SpaceConfig();
        config.setClusterBackup(true);
        config.setClusterName(name);
        config.setClusterTransportGenerator(generator);
        return config;
    }

    /** Records every change it hears as "before>after". */
    static class Heard implements FailoverStateListener {
        /**
         * Changes are kept in the order they were heard. Only the after-callback adds to the list.
         */
        final List<String> changes = new ArrayList<>();

        /**
         * Left empty so that each change is recorded exactly once, after it has happened.
         */
        public void failoverStateChangeBefore(FailoverState before, FailoverState after) {
        }

        public void failoverStateChangeAfter(FailoverState before, FailoverState after) {
            changes.add(before + ">" + after);
        }
    }

    @Test
    void newSpaceOnTheSameFileHoldsWhatWasCommittedMinusWhatWasTaken() {
        SimpleFailoverBririLio first = new SimpleFailoverBririLio(fileConfig(false));
        first.start();
        first.write(new Person(1, "ann", 30, "Oslo"));
        first.write(new Person(2, "bob", 40, "Rome"));
        first.commit();
        first.write(new Person(3, "cid", 50, "Oslo"));
        first.commit();
        // Taking Person 2, rewriting Person 1 as 31/Bern, and the commit on the next lines all
        // land in one transaction.
        first.takeById(Person.class, 2);
        first.write(new Person(1, "ann", 31, "Bern"));
        first.commit();
        // Rolled back, so Person 4 must never reach the file.
        first.write(new Person(4, "rolled back", 1, "x"));
        first.rollback();
        first.write(new Dept("d1", "Oslo", true));
        first.commit();
        first.shutdown();

        // The pattern matches the Dept class name, so the committed d1 record is skipped on
        // recovery.
        SpaceConfig skipDepts = fileConfig(true);
        skipDepts.setSkipFileBackup(Pattern.compile(".*Dept"));
        SimpleFailoverBririLio second = new SimpleFailoverBririLio(skipDepts);
        second.start();
        assertEquals(0, second.size(Dept.class), "skipped class");
        // Traced through the first session: Person 1 (Bern) and Person 3 remain, which gives 2.
        // The second session adds Person 5, so the third space expects 3.
        assertEquals(2, second.size(Person.class));
        assertEquals("Bern", second.readById(Person.class, 1).getCity());
        assertNull(second.readById(Person.class, 2));
        assertEquals("cid", second.readById(Person.class, 3).getName());
        second.write(new Person(5, "eve", 20, "Oslo"));
        second.commit();
        second.shutdown();

        // A plain BackedSpace with no cluster still reports PRIMARY after start.
        BackedSpace third = new BackedSpace(fileConfig(true));
        third.start();
        assertEquals(3, third.size(Person.class));
        assertEquals(FailoverState.PRIMARY, third.getFailoverState());
        third.shutdown();

        // Recover is off, so start ignores the file the earlier spaces left. A second start on the
        // same instance throws InitializationException.
        BackedSpace fresh = new BackedSpace(fileConfig(false));
        fresh.start();
        assertEquals(0, fresh.size(), "without fileRecover nothing is read back");
        assertThrows(InitializationException.class, fresh::start);
        fresh.shutdown();
    }

    @Test
    void recoveryKeepsCompleteCommitsOnlyAndReadsAppendedParts() throws Exception {
        BackedSpace first = new BackedSpace(fileConfig(false));
        first.start();
        first.write(new Person(1, "ann", 30, "Oslo"));
        first.commit();
        first.shutdown();

        // a later part appended to the same object stream: one whole commit, then a cut-off one
        BririLioAccessor<Person> accessor = new BririLioAccessor<>(Person.class);
        // The FileOutputStream is opened with append true, so Person 1, written by the first
        // space, stays in the file ahead of these records.
        try (ObjectOutputStream out = new AppendingObjectOutputStream(
                new FileOutputStream(dir.resolve("space.live").toFile(), true))) {
            // Both transactions written below share one ContextId.
            ContextId context = new ContextId();
            out.writeObject(new Record(context, Record.Type.BEGIN));
            out.writeObject(new Record(context, new AddRecord(accessor, new Person(2, "bob", 40, "Rome"))));
            out.writeObject(new Record(context, Record.Type.END));
            // This BEGIN and its add have no END after them, which makes a cut-off commit that
            // recovery must drop.
            out.writeObject(new Record(context, Record.Type.BEGIN));
            out.writeObject(new Record(context, new AddRecord(accessor, new Person(3, "cid", 50, "Oslo"))));
        }

        BackedSpace second = new BackedSpace(fileConfig(true));
        second.start();
        // Id 1 comes from the first space's own commit, and id 2 from the complete BEGIN/add/END
        // group. Id 3 is absent because its group never ended.
        assertEquals(Arrays.asList(1, 2), Person.ids(second.readMultiple(new Person())));
        second.shutdown();
    }

    @Test
    void backupHoldsThePrimarysCommitsRefusesWritesAndTakesOverWhenThePrimaryLeaves() {
        // in-JVM transports that count the flushes their replicators ask for
        JvmCluster cluster = new JvmCluster("failover");
        // Transports are kept in creation order. Further down, the test treats index 0 as the
        // primary's transport and index 1 as the backup's.
        List<JvmTransport> transports = new ArrayList<>();
        AtomicInteger syncs = new AtomicInteger();
        // Each call builds a JvmTransport on the shared cluster whose sync only bumps the counter.
        // The test can therefore see that replicators asked for flushes.
        ClusterTransportGenerator generator = name -> {
            JvmTransport transport = new JvmTransport(cluster) {
                @Override
                public void sync() {
                    syncs.incrementAndGet();
                }
            };
            transports.add(transport);
            return transport;
        };
        SimpleFailoverBririLio primary = new SimpleFailoverBririLio(clusterConfig(generator, "failover"));
        SimpleFailoverBririLio backup = new SimpleFailoverBririLio(clusterConfig(generator, "failover"));
        Heard heard = new Heard();
        backup.addFailoverStateListener(heard);
        // Before start, even a read is refused with IllegalOperationException.
        assertThrows(IllegalOperationException.class, () -> primary.read(new Person()));

        primary.start();
        primary.write(new Person(1, "ann", 30, "Oslo"));
        primary.commit();
        // The backup starts only after Person 1 was committed, yet it must still receive that
        // record.
        backup.start();
        assertEquals(FailoverState.PRIMARY, primary.getFailoverState());
        assertEquals(FailoverState.BACKUP, backup.getFailoverState());
        assertEquals("ann", backup.readById(Person.class, 1).getName(), "commits before it joined");

        primary.write(new Person(2, "bob", 40, "Rome"));
        primary.commit();
        primary.takeById(Person.class, 1);
        primary.commit();
        // The primary added Person 2 and then took Person 1, so the backup holds only id 2.
        assertEquals(Arrays.asList(2), Person.ids(backup.readMultiple(new Person())));
        assertTrue(syncs.get() > 0, "syncCluster (the default) flushes each commit");
        // While in the BACKUP role, writes, takes and commits all throw BackupSpaceException.
        assertThrows(BackupSpaceException.class, () -> backup.write(new Person(3, "cid", 1, "x")));
        assertThrows(BackupSpaceException.class, () -> backup.takeById(Person.class, 2));
        assertThrows(BackupSpaceException.class, backup::commit);

        // Shutting the primary down leaves the backup alone in the cluster, and the backup
        // promotes itself to PRIMARY.
        primary.shutdown();
        assertEquals(FailoverState.PRIMARY, backup.getFailoverState());
        // Sending to the address of a node that has left the cluster must not throw.
        assertDoesNotThrow(() -> transports.get(1).send(new JvmAddress(transports.get(0).getId()), "to a node that left"));
        backup.write(new Person(3, "cid", 50, "Oslo"));
        backup.commit();
        // The 2 is Person 2, replicated earlier, plus Person 3, written after the takeover.
        assertEquals(2, backup.size());
        // Only the first and last heard changes are checked: INITIALIZING>BACKUP at start and
        // BACKUP>PRIMARY at takeover.
        assertEquals("INITIALIZING>BACKUP", heard.changes.get(0));
        assertEquals("BACKUP>PRIMARY", heard.changes.get(heard.changes.size() - 1));
        backup.shutdown();
    }

    @Test
    void systemReplicatesToRemotesAndFailoverSwapsRoles() {
        // The test then reads from remote spaces 0 and 1, and both must receive the primary's
        // commit.
        BririLioSystem system = new BririLioSystem(2);
        system.start();
        SimpleFailoverBririLio primary = system.getPrimarySpace();
        SimpleFailoverBririLio backup = system.getBackupSpace();
        assertEquals(FailoverState.PRIMARY, primary.getFailoverState());
        assertEquals(FailoverState.BACKUP, backup.getFailoverState());
        primary.write(new Person(1, "ann", 30, "Oslo"));
        primary.commit();
        assertEquals("ann", system.getRemoteSpace(0).readById(Person.class, 1).getName());
        assertEquals("ann", system.getRemoteSpace(1).readById(Person.class, 1).getName());
        assertEquals(1, backup.size());

        // After the roles swap, commits from the old backup must reach the remotes, so remote 0
        // grows from 1 to 2.
        system.failover();
        assertEquals(FailoverState.BACKUP, primary.getFailoverState());
        assertEquals(FailoverState.PRIMARY, backup.getFailoverState());
        backup.write(new Person(2, "bob", 40, "Rome"));
        backup.commit();
        assertEquals(2, system.getRemoteSpace(0).size());

        // A second failover brings back the original roles.
        system.failover();
        assertEquals(FailoverState.PRIMARY, primary.getFailoverState());
        assertEquals(FailoverState.BACKUP, backup.getFailoverState());
        system.shutdown();
    }
}
