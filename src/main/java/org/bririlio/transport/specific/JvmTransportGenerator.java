/*
 * Factory for in-process transports. It creates one JvmCluster per name on first request and
 * reuses it afterwards, so transports made with the same name share a cluster. Both methods guard
 * the clusters map with its own monitor, and getCluster returns null for a name never requested.
 */
package org.bririlio.transport.specific;

import java.util.HashMap;
import java.util.Map;

import org.bririlio.space.ClusterTransportGenerator;
import org.bririlio.transport.ClusterTransport;

public class JvmTransportGenerator implements ClusterTransportGenerator {
    
   Map<String,JvmCluster> clusters = new HashMap<String,JvmCluster>();

   public ClusterTransport newClusterTransport(String clusterName) {
       synchronized(clusters) {
           JvmCluster cluster = clusters.get(clusterName);
           if (cluster == null) {
               cluster = new JvmCluster(clusterName);
               clusters.put(clusterName, cluster);
           }
           return new JvmTransport(cluster);
       }
   }

   public JvmCluster getCluster(String clusterName) {
       synchronized(clusters) {
           return clusters.get(clusterName);
       }
   }


}
