package org.bririlio.space;

import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;

/**
 * A BririLio with a failover state, change listeners and a start/shutdown lifecycle.
 */
public interface FailoverBririLio extends BririLio
{

   FailoverState getFailoverState();

   void addFailoverStateListener(FailoverStateListener failoverStateListener);

   void removeFailoverStateListener(FailoverStateListener failoverStateListener);

   void start();

   void shutdown();

}
