package org.bririlio.failover;

/**
 * Told before and after a failover state change.
 */
public interface FailoverStateListener {
	void failoverStateChangeBefore(FailoverState before, FailoverState after);

	void failoverStateChangeAfter(FailoverState before, FailoverState after);
}
