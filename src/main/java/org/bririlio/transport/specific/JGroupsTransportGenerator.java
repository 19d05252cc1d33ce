/*
 * Factory that returns a new, unstarted JGroups transport for the named cluster on each call.
 */
package org.bririlio.transport.specific;

import org.bririlio.space.ClusterTransportGenerator;
import org.bririlio.transport.ClusterTransport;

public class JGroupsTransportGenerator implements ClusterTransportGenerator {
    public ClusterTransport newClusterTransport(String clusterName) {
        return new JGroupsTransport(clusterName);
    }
}
