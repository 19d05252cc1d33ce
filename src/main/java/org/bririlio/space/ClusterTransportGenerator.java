/*
 * Factory that creates a ClusterTransport for a given address string.
 */
package org.bririlio.space;

import org.bririlio.transport.ClusterTransport;

public interface ClusterTransportGenerator
{
   public ClusterTransport newClusterTransport(String address);
}
