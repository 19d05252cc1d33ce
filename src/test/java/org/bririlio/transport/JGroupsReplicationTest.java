/*
 * Runs a primary and a backup SimpleFailoverBririLio in one JGroups cluster over the loopback
 * protocol stack. It checks that the backup receives the primary's committed state at start and
 * its later commits. It also checks that the backup refuses writes and becomes primary once the
 * primary shuts down. Replication is asynchronous, so await polls for conditions instead of
 * asserting at once.
 */
package org.bririlio.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.bririlio.exception.BackupSpaceException;
import org.bririlio.failover.FailoverState;
import org.bririlio.model.Person;
import org.bririlio.space.SimpleFailoverBririLio;
import org.bririlio.space.SpaceConfig;
import org.bririlio.transport.specific.JGroupsTransport;
import org.junit.jupiter.api.Test;

/**
 * Primary/backup over JGroups, SpaceConfig's default transport. Surefire points
 * bririlio.jgroups.protocol.file at the loopback-only stack in src/test/resources.
 */
class JGroupsReplicationTest {

    /**
     * Polls every 50 ms for up to 15 s. The final assert rechecks once, so a timeout fails with a
     * message.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "not reached within 15 s");
    }

    @Test
    void backupFollowsThePrimaryAndTakesOverWhenItLeaves() throws Exception {
        assertTrue(System.getProperty(JGroupsTransport.PROTOCOL_STACK_PROPERY).endsWith("jgroups-loopback.xml"));
        SpaceConfig config = new SpaceConfig();
        config.setClusterBackup(true);
        // A fresh name for each run keeps this cluster apart from any other on the same host.
        config.setClusterName("jgroups-" + System.nanoTime());
        config.setClusterRecoveryTimeout(20000);
        SimpleFailoverBririLio primary = new SimpleFailoverBririLio(config);
        SimpleFailoverBririLio backup = new SimpleFailoverBririLio(config);
        try {
            // The first member started becomes PRIMARY.
            primary.start();
            assertEquals(FailoverState.PRIMARY, primary.getFailoverState());
            primary.write(new Person(1, "ann", 30, "Oslo"));
            primary.commit();

            backup.start();
            assertEquals(FailoverState.BACKUP, backup.getFailoverState());
            // Rows committed before the backup started are readable right after start, with no
            // waiting.
            assertEquals("ann", backup.readById(Person.class, 1).getName());
            primary.write(new Person(2, "bob", 40, "Rome"));
            primary.commit();
            // Commits made after the backup joined arrive asynchronously, hence the wait.
            await(() -> backup.size(Person.class) == 2);
            assertThrows(BackupSpaceException.class, () -> backup.write(new Person(3, "cid", 50, "Oslo")));

            primary.shutdown();
            // Shutting down the primary promotes the backup, which then accepts and commits
            // writes.
            await(() -> backup.getFailoverState() == FailoverState.PRIMARY);
            backup.write(new Person(3, "cid", 50, "Oslo"));
            backup.commit();
            assertEquals(3, backup.size());
        } finally {
            // Both members are shut down even when an assertion fails.
            backup.shutdown();
            primary.shutdown();
        }
    }
}
