/*
 * Callback a transport uses to deliver sender-tagged payloads and failover state changes.
 */
package org.bririlio.transport;

import java.io.Serializable;

import org.bririlio.failover.FailoverState;

public interface ClusterMessageReceiver {
    void receive(NodeAddress addr, Serializable msg);
    void changeState(FailoverState state);
}
