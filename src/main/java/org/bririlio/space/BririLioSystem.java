/*
 * Runs one cluster of spaces inside a single JVM: a primary space, a backup space and a chosen
 * number of remote spaces. All of them are built from one SpaceConfig that names the same cluster
 * and shares one JvmTransportGenerator. start() must run before failover(), because start() is
 * where the cluster handle is fetched. failover() moves one transport out of that cluster and
 * later back in, and shutdown() picks the order in which primary and backup stop by whether a
 * transport is currently held out.
 */
package org.bririlio.space;

import org.bririlio.specific.BririLioAccessorGenerator;
import org.bririlio.transport.specific.JvmCluster;
import org.bririlio.transport.specific.JvmTransport;
import org.bririlio.transport.specific.JvmTransportGenerator;

public class BririLioSystem {
    /**
     * The cluster name is written into the config and later used to look up the same cluster from
     * the generator, so the two uses must match.
     */
    final static String CLUSTER = "CLUSTER";
    final SimpleFailoverBririLio primarySpace;
    final SimpleFailoverBririLio backupSpace;
    final SimpleFailoverBririLio[] remoteSpaces;
    final JvmTransportGenerator generator;
    JvmCluster cluster;
    /**
     * Holds the transport taken out by the last failover() call, or null when none is held out.
     */
    JvmTransport transport;


    public BririLioSystem(int remoteCount) {
        SpaceConfig config = new SpaceConfig();
        config.setAccessorGenerator(new BririLioAccessorGenerator());
        config.setClusterName(CLUSTER);
        config.setClusterBackup(true);
        config.setClusterRecoveryTimeout(100);
        generator = new JvmTransportGenerator();
        config.setClusterTransportGenerator(generator);
        config.setFileBackup(false);
        primarySpace = new SimpleFailoverBririLio(config);
        backupSpace = new SimpleFailoverBririLio(config);
        remoteSpaces = new SimpleFailoverBririLio[remoteCount];
        // Set only after primary and backup are built, so the remote flag is on for the spaces
        // made in the loop below.
        config.setRemoteSpace(true);
        for (int i = 0; i < remoteCount; i++) {
            remoteSpaces[i] = new SimpleFailoverBririLio(config);
        }
    }

    public SimpleFailoverBririLio getPrimarySpace() {
        return primarySpace;
    }

    public SimpleFailoverBririLio getBackupSpace() {
        return backupSpace;
    }

    public int getRemoteSpaceCount() {
        return remoteSpaces.length;
    }

    public SimpleFailoverBririLio getRemoteSpace(int index) {
        return remoteSpaces[index];
    }

    public void start() {
        primarySpace.start();
        backupSpace.start();
        // Fetched after primary and backup have started; failover() dereferences this field, so
        // calling it before start() throws NullPointerException.
        cluster = generator.getCluster(CLUSTER);
        for (SimpleFailoverBririLio remote : remoteSpaces) {
            remote.start();
        }
    }

    public void shutdown() {
        for (SimpleFailoverBririLio remote : remoteSpaces) {
            remote.shutdown();
        }
        // When a transport is held out of the cluster, primary stops first; otherwise backup stops
        // first.
        if (transport != null) {
            primarySpace.shutdown();
            backupSpace.shutdown();
        } else {
            backupSpace.shutdown();
            primarySpace.shutdown();
        }
    }

    public void failover() {
        if (transport != null) {
            cluster.add(transport);
            transport = null;
        } else {
            // The first call removes the oldest transport from the cluster and keeps it; the next
            // call puts that same transport back and clears the field.
            transport = cluster.getOldestTransport();
            cluster.remove(transport);
        }
    }
}
