/*
 * Names one object to delete by its class name and primary key.
 */
package org.bririlio.replicator.record;

import java.io.Serializable;

import org.bririlio.table.column.Accessor;

public class RemoveRecord implements RecordData, Serializable {

    private static final long serialVersionUID = 2012062410503000001L;

    String className;
    Object key;

    public RemoveRecord(String className, Object key) {
        this.className = className;
        this.key = key;
    }

    /**
     * Takes the class from the object's runtime type and the key through the accessor's
     * primary-key pair, the same way AddRecord identifies objects.
     */
    public <T> RemoveRecord(Accessor<T> accessor, T data) {
        this.className = data.getClass().getName();
        this.key = accessor.getPrimaryKeyGetSetPair().get(data);
    }

    public String getClassName() {
        return className;
    }

    public Object getKey() {
        return key;
    }
}
