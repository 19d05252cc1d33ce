/*
 * Joins in-process transports into one cluster keyed by transport id. distribute delivers a
 * message to one id, or to every member except the sender, by calling each target directly on the
 * sending thread. add and remove keep the primary on the lowest id. Each computes the oldest id
 * before and after the change and lets failover move PRIMARY and BACKUP between transports. add
 * then sets a joiner to BACKUP if it is still initializing, and remove demotes the leaving node.
 */
package org.bririlio.transport.specific;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bririlio.failover.FailoverState;
import org.bririlio.util.MicroLogger;

/*
 Overarching cluster class to collect, communicate and distribute messages from the JVM transports
 */
public class JvmCluster {
    final MicroLogger log = new MicroLogger(JvmCluster.class);
    final String name;
    /**
     * Keys are JvmTransport ids, which a static counter hands out in creation order, so the lowest
     * key belongs to the oldest transport.
     */
    final Map<Integer, JvmTransport> transports = new HashMap<Integer,JvmTransport>();

    public JvmCluster(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * from is the sender's id; a null to means a group message.
     */
    void distribute(int from, Serializable msg, Integer to) {
        if (to != null) {
            // dedicated message to a single node
            if (from == to) {
                // cluster is JVM-based, nodes are identified with an integer, the same value cannot exist twice
                throw new IllegalArgumentException("Distributed to ourself");
            }
            // A node that has already left gets nothing, as in a group message.
            JvmTransport t = transports.get(to);
            if (t != null) {
                t.distribute(from, msg);
            }
        } else {
            // group message for all nodes; send to all except the distributing node
            for (JvmTransport t : transports.values()) {
                if (t.getId() == from)
                    continue;
                t.distribute(from, msg);
            }
        }
    }

    public synchronized void add(JvmTransport transport) {
        if (transports.containsKey(transport.getId())) {
            throw new IllegalArgumentException("JvmTransport already exists");
        }
        // Example: with ids 2 and 5 present and 1 joining, the oldest moves from 2 to 1, so 2
        // becomes BACKUP and 1 PRIMARY. If 7 joins instead, the oldest stays 2, failover changes
        // nothing, and 7 goes to BACKUP below.
        Integer oldPrimary = getOldest();
        transports.put(transport.getId(), transport);
        Integer newPrimary = getOldest();
        failover(oldPrimary, newPrimary);
        if (transport.getFailoverState() == FailoverState.INITIALIZING) {
            transport.failoverStateChanged(FailoverState.BACKUP);
        }
    }

    public synchronized void remove(JvmTransport transport) {
        if (!transports.containsKey(transport.getId()))
            return;
        Integer oldPrimary = getOldest();
        transports.remove(transport.getId());
        Integer newPrimary = getOldest();
        failover(oldPrimary, newPrimary);
        // The leaving node is already out of the map, so failover cannot reach it; a former
        // primary is demoted here. JvmTransport.shutdown sets down first, so only its state
        // changes and its receiver is not called.
        if (transport.getFailoverState() != FailoverState.BACKUP) {
            transport.failoverStateChanged(FailoverState.BACKUP);
        }
    }

    /**
     * from and to are the lowest ids before and after the change. Either is null when the cluster
     * was empty or becomes empty, and nothing changes when they are equal.
     */
    private void failover(Integer from, Integer to) {
        log.info("Failover from $* to $*", from, to);
        if (from != null) {
            JvmTransport ft = transports.get(from);
            if (!from.equals(to) && ft != null) {
                ft.failoverStateChanged(FailoverState.BACKUP);

            }
        }
        if (to != null) {
            JvmTransport ft = transports.get(to);
            if (!to.equals(from)) {
                // to comes from the current keys, so ft is present here.
                ft.failoverStateChanged(FailoverState.PRIMARY);
            }
        }
    }

    /**
     * Linear scan for the smallest id; returns null for an empty cluster.
     */
    private Integer getOldest() {
        Integer oldest = null;
        for (int id : transports.keySet()) {
            if (oldest == null) {
                oldest = id;
                continue;
            }
            if (id < oldest) {
                oldest = id;
            }
        }
        return oldest;
    }

    public JvmTransport getOldestTransport() {
        Integer old = getOldest();
        if (old == null)
            return null;
        return transports.get(old);
    }
}
