/*
 * In-process ClusterTransport that routes every send through its shared JvmCluster. Each instance
 * takes the next id from a static counter at construction, so ids rise with creation order and the
 * oldest started instance becomes primary. start adds it to the cluster and shutdown removes it.
 * down is true until start and again after shutdown, and while it is true failoverStateChanged
 * only records the state; otherwise the receiver hears only actual state changes.
 */
package org.bririlio.transport.specific;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.bririlio.failover.FailoverState;
import org.bririlio.transport.ClusterMessageReceiver;
import org.bririlio.transport.ClusterTransport;
import org.bririlio.transport.NodeAddress;
import org.bririlio.transport.TransportException;
import org.bririlio.util.MicroLogger;

public class JvmTransport implements ClusterTransport {
    static MicroLogger log = new MicroLogger(JvmTransport.class);

    final static AtomicInteger currentId = new AtomicInteger();

    final JvmCluster cluster;
    final Integer id;

    ClusterMessageReceiver receiver;

    FailoverState state = FailoverState.INITIALIZING;
    boolean down = true;



    public JvmTransport(JvmCluster cluster) {
        this.cluster = cluster;
        this.id = currentId.incrementAndGet();
        log.info("JvmTransport $* has been created", id);
    }

    public boolean getDown() {
        return down;
    }

    public Integer getId() {
        return id;
    }

    public void failoverStateChanged(FailoverState newState) {
        FailoverState oldState = state;

        state = newState;
        if (!down) {
            log.info("failoverStateChanged id=$* $* -> $*", getId(),  oldState, state);
            if (oldState != state)
                receiver.changeState(newState);
        }
    }

    public void distribute(int from, Serializable msg) {
        // Called by JvmCluster on the sender's thread. The sender id is wrapped as a JvmAddress,
        // the type that send expects back.
        receiver.receive(new JvmAddress(from), msg);
    }


    public void setReceiver(ClusterMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public void start() {
        // down is cleared before joining, so the PRIMARY or BACKUP assignment made inside add
        // reaches the receiver.
        down = false;
        cluster.add(this);
        log.info("JvmTransport $* has been added", id);
    }

    public void send(Serializable message) throws TransportException {
        cluster.distribute(getId(), message, null);
    }

    public void send(NodeAddress address, Serializable message) throws TransportException {
        // Any other NodeAddress type fails with a ClassCastException.
        JvmAddress addr = (JvmAddress)address;
        cluster.distribute(getId(), message, addr.getDelegate());
    }

    /**
     * Delivery happens directly on the sending thread, so there is nothing to flush.
     */
    public void sync() {

    }

    public void shutdown() {
        down = true;
        cluster.remove(this);
    }

    @Override
    public FailoverState getFailoverState() {
        return state;
    }
}
