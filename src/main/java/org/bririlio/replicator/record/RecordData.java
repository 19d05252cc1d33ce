package org.bririlio.replicator.record;

/**
 * Marker for the data attached to one particular transaction record
 */

public interface RecordData {
}
