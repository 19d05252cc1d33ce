/*
 * Holds a batch of entries, each turned into an AddRecord in the list's iteration order, so a
 * whole set of objects travels as one record.
 */
package org.bririlio.replicator.record;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.bririlio.table.Entry;

public class DataModelRecord implements RecordData, Serializable {

    static final private long serialVersionUID = -5912689064757766880L;

    AddRecord[] records;

    public DataModelRecord(List<Entry<?>> objects) {
        records = new AddRecord[objects.size()];
        int i = 0;
        for (Entry<?> o : objects) {
            records[i++] = new AddRecord(o);
        }
    }

    /**
     * this method makes a copy of the array and passes ownership over
     */
    public AddRecord[] getRecords() {
        // The copy is shallow: the AddRecord objects themselves stay shared with this record.
        return Arrays.copyOf(records, records.length);
    }

    public int size() {
        return records.length;
    }
}
