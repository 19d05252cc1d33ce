/*
 * Elects a primary among JGroups cluster members by start time. On each view change it broadcasts
 * this node's NodeInformation and stores the new view, and each NodeInformation received from a
 * peer is recorded under its address. Both paths then run checkState under the nodeInformation
 * lock. checkState waits until every other member of the view has reported, then marks this node
 * PRIMARY if it has the earliest start time, with address order breaking ties, and BACKUP
 * otherwise. Until the first complete round, the state stays INITIALIZING, as set in the
 * constructor.
 */
package org.bririlio.transport.specific;

import java.util.TreeMap;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;
import org.bririlio.failover.FailoverState;
import org.bririlio.util.MicroLogger;

public class JGroupsFailoverManager {

    /**
     * Holds the last NodeInformation per peer and also serves as the lock for view and checkState.
     * This class never removes entries; departed peers are ignored because checkState only walks
     * the current view.
     */
    final TreeMap<Address,NodeInformation> nodeInformation = new TreeMap<Address, NodeInformation>();
    final NodeInformation thisNodeInfo = new NodeInformation();

    private static final MicroLogger log = new MicroLogger(JGroupsFailoverManager.class);

    FailoverState state;

    View view;

    JChannel channel;


    public JGroupsFailoverManager(JChannel channel) {
        this.thisNodeInfo.setStartTime(System.currentTimeMillis());
        setState(FailoverState.INITIALIZING);
        this.channel = channel;
    }


    public void viewChanged(View view) {
        log.info("ViewAccepted $*", view);

        // A null destination makes this a group message. OOB lets JGroups deliver it without
        // queuing it behind regular ordered traffic.
        Message msg = new Message(null, thisNodeInfo);
        msg.setFlag(Message.Flag.OOB);

        log.trace("NodeInformation sent nodeInfo=$0", thisNodeInfo);
        try {
            channel.send(msg);
        } catch (Exception e) {
            log.error("Can not send node info", e);
        }

        // The view is swapped under the same lock that guards nodeInformation, so checkState
        // always sees a consistent pair.
        synchronized(nodeInformation) {
            this.view = view;
            checkState();
        }
    }

    public boolean handleMessage(Message message) {
        Object o = message.getObject();
        if (o instanceof NodeInformation) {
            nodeInformationReceived(message.getSrc(), (NodeInformation)o);
            return true;
        } else {
            return false;
        }
    }


    private void nodeInformationReceived(Address address, NodeInformation nodeInfo) {
        synchronized(nodeInformation) {
            log.trace("NodeInformation received $0 nodeInfo=$1", address, nodeInfo);

            nodeInformation.put(address, nodeInfo);
            checkState();
        }
    }

    public FailoverState getState() {
        return state;
    }


    public void setState(FailoverState state) {
        if (this.state != state) {
           log.debug("State changed from $* to $*", this.state, state); 
        }
        this.state = state;
    }

    private void checkState() {
        if (view == null)
            return;
        Address thisAddress = channel.getAddress();
        Address oldestAddress = thisAddress;
        NodeInformation oldestNodeInfo = thisNodeInfo;
        boolean allNodeInfoPresent = true;
        for (Address a : view.getMembers()) {
            // This node is the starting candidate, so it is skipped rather than compared with
            // itself.
            if(thisAddress.compareTo(a)==0)
                continue;
            NodeInformation ni = nodeInformation.get(a);
            if (ni == null) {
                allNodeInfoPresent = false;
                break;
            }

            // Example: this node A starts at 100, peer B at 100, peer C at 90. C wins because its
            // time is strictly earlier. If C also started at 100, the smallest of A, B and C by
            // compareTo would win.
            if (ni.getStartTime() == oldestNodeInfo.getStartTime()) {
                if (a.compareTo(oldestAddress)<0) {
                    oldestAddress = a;
                }
            } else
            if (ni.getStartTime()<oldestNodeInfo.getStartTime()) {
                oldestNodeInfo = ni;
                oldestAddress = a;
            }

        }
        if (!allNodeInfoPresent)  {
            // Some nodes has not reported yet
            log.trace("Waiting for more nodes to report");
            return;
        }
        if(oldestAddress.compareTo(thisAddress)==0) {
            setState(FailoverState.PRIMARY);
        } else {
            setState(FailoverState.BACKUP);
        }
    }

}
