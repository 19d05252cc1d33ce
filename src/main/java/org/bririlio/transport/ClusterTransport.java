/*
 * Cluster messaging contract: set a receiver, start, broadcast or send to one node, sync, shut
 * down, and report this node's failover state.
 */
package org.bririlio.transport;

import java.io.Serializable;

import org.bririlio.failover.FailoverState;

public interface ClusterTransport {
    void setReceiver(ClusterMessageReceiver receiver);
    void start();
    void send(Serializable object) throws TransportException;
    void send(NodeAddress addr, Serializable object) throws TransportException;
    void sync();
    void shutdown();
    FailoverState getFailoverState();
}
