package org.bririlio.replicator.record;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.bririlio.annotation.IndexType;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;

/**
 * Class representing header for one particular class. It specifies the persistent field names, and their order in the
 * arrays of persisted fields
 */

public class HeaderRecord implements RecordData, Serializable {

    static final private long serialVersionUID = 2012062410500100001L;

    private String className;
    private String[] fieldNames;
    private IndexType keyIndexType;

    public <T> HeaderRecord(Accessor<T> accessor) {
        Object object = accessor.getBlankObject();
        this.className = object.getClass().getName();
        List<GetSetPair<T>> pairs = accessor.getGetSetPairs();

        fieldNames = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            this.fieldNames[i] = pairs.get(i).getName();
        }
        this.keyIndexType = accessor.getPrimaryKeyGetSetPair().getIndexType();
    }

    void setClassName(String className) {
        this.className = className;
    }

    /**
     * Gets set pairs from the new accessor, makes a new set of fields, copies fields from the old record and
     * returns a new AddRecord
     */

    public <T> AddRecord convert(AddRecord oldRecord, Accessor<T> newAccessor) {
        List<GetSetPair<T>> pairs = newAccessor.getGetSetPairs();
        Object[] newFields = new Object[pairs.size()];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Object fieldValue = oldRecord.getFields()[i];
            GetSetPair<T> pair = newAccessor.getGetSetPair(fieldName);
            if (pair != null) {
                newFields[pair.getIndex()] = fieldValue;
            }
        }
        AddRecord add = new AddRecord(this.className, oldRecord.getKey(), newFields);
        add.setUpdateCount(oldRecord.getUpdateCount());
        return add;
    }

    public String getClassName() {
        return className;
    }

    public String[] getFieldNames() {
        return Arrays.copyOf(fieldNames, fieldNames.length);
    }

    public IndexType getKeyIndexType() {
        return keyIndexType;
    }
}
