/*
 * A node's failover role; modifying calls on a non-PRIMARY space raise BackupSpaceException.
 */
package org.bririlio.failover;

public enum FailoverState {
	INITIALIZING, PRIMARY, BACKUP
}
