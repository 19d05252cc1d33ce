package org.bririlio.transport.specific;

import java.io.Serializable;

/**
 * What a node tells the others when the view changes: the oldest start time is PRIMARY.
 */
public class NodeInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	long startTime;

	public NodeInformation() {
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public String toString() {
		return "NodeInformation[startTime=" + startTime + "]";
	}
}
