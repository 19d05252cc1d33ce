/*
 * Implements the cluster transport over a JGroups channel and also acts as that channel's
 * receiver. start builds the channel from the protocol file named by a system property and
 * attaches a JGroupsFailoverManager before connecting. receive hands NodeInformation messages to
 * the manager and forwards all other messages to the ClusterMessageReceiver. Both receive and
 * viewAccepted compare the failover state before and after, so that changes are reported.
 * setReceiver must be called before start, and send, sync, shutdown and getFailoverState need
 * start to have run, because channel and failoverManager are created there.
 */
package org.bririlio.transport.specific;

import java.io.Serializable;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.bririlio.exception.InitializationException;
import org.bririlio.failover.FailoverState;
import org.bririlio.transport.ClusterMessageReceiver;
import org.bririlio.transport.ClusterTransport;
import org.bririlio.transport.NodeAddress;
import org.bririlio.transport.TransportException;
import org.bririlio.util.MicroLogger;

public class JGroupsTransport extends ReceiverAdapter implements ClusterTransport {
    static MicroLogger log = new MicroLogger(JGroupsTransport.class);
    final String clusterName;
    JChannel channel;
    JGroupsFailoverManager failoverManager;
    ClusterMessageReceiver receiver;


    /**
     * Used when the system property is absent; JChannel reads it as a protocol stack
     * configuration.
     */
    public final static String DEFAULT_PROTOCOL_STACK = "udp.xml";
    public final static String PROTOCOL_STACK_PROPERY = "bririlio.jgroups.protocol.file";

    public JGroupsTransport(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setReceiver(ClusterMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public void start() {
        if (receiver == null) {
            throw new InitializationException("Transport Receiver is not set");
        }
        try {
            channel = new JChannel(System.getProperty(PROTOCOL_STACK_PROPERY, DEFAULT_PROTOCOL_STACK));
            // Without this, each group send, including this node's own NodeInformation, would be
            // delivered back to this node.
            channel.setDiscardOwnMessages(true);

            // Created before connect, so the first viewAccepted callback triggered by joining
            // already finds a manager.
            failoverManager = new JGroupsFailoverManager(channel);

            channel.setReceiver(this);
            channel.connect(clusterName);
        } catch (Exception e) {
            throw new InitializationException("Can not initialize JChannel", e);
        }
    }

    public void send(Serializable message) throws TransportException {
        Message jmsg = new Message(null, message);
        try {
            channel.send(jmsg);
        } catch (Exception e) {
            throw new TransportException();
        }
    }

    public void send(NodeAddress address, Serializable message) throws TransportException {
        // Only JGroupsNodeAddress works here; any other NodeAddress fails with a
        // ClassCastException.
        JGroupsNodeAddress addr = (JGroupsNodeAddress)address;
        try {
            channel.send(addr.getDelegate(), message);
        } catch (Exception e) {
            throw new TransportException();
        }
    }


    public void sync() {
        if (!channel.flushSupported()) {
            log.warn("Flush is not supported.",  null);
            return;
        }
        // Only the primary flushes, and a backup returns at once. After a failed attempt, the loop
        // retries once a second for as long as this node is still primary.
        boolean retry = failoverManager.getState() == FailoverState.PRIMARY;
        while (retry) {
            try {
                channel.startFlush(true);
                retry = false;
            } catch (Exception e) {
                retry = failoverManager.getState() == FailoverState.PRIMARY;
                log.error("Flush retry $*", e, retry);
            }
            if (retry) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.warn("Sync failed, retry in 1 seconds", e);
                }
            }
        }
    }

    public void shutdown() {
        channel.close();
    }

    /**
     * JGroups call backs
     */

    @Override
    public void viewAccepted(View view) {
        // The state is captured before the manager updates, so a change is detected and passed to
        // the receiver exactly once.
        FailoverState state = failoverManager.getState();

        failoverManager.viewChanged(view);

        if (state != failoverManager.getState()) {
            log.debug("Sending state change $*", failoverManager.getState());
            receiver.changeState(failoverManager.getState());
        }
    }


    @Override
    public void receive(Message msg) {
        FailoverState state = failoverManager.getState();
        if(failoverManager.handleMessage(msg)) {
            if (state != failoverManager.getState()) {
                log.debug("Sending state change $*", failoverManager.getState());
                receiver.changeState(failoverManager.getState());
            }
            return;
        }

        // Every message not claimed by the failover manager is treated as an application payload
        // and must be Serializable for this cast to succeed.
        Serializable payload = (Serializable)msg.getObject();
        receiver.receive(new JGroupsNodeAddress(msg.getSrc()), payload);
    }

    @Override
    public FailoverState getFailoverState() {
        return failoverManager.getState();
    }
}
