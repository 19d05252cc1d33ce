/*
 * Carries one stored object as a class name, a primary key, an index-ordered array of field values
 * and an update counter, so it can cross a stream and be rebuilt into an entry. A record is built
 * from an entry, from an accessor plus a live object, or from raw values. convert rebuilds an
 * object by placing each value at the index its get/set pair reports. Ordering, equality and
 * hashing rest on the update counter alone, so records for different objects with the same counter
 * compare as equal.
 */
package org.bririlio.replicator.record;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;

/**
 * Class reflects one object instance with all its field values
 */

public class AddRecord implements RecordData, Externalizable, Comparable<AddRecord> {

    static final private long serialVersionUID = 2012062410490100001L;

    /**
     * target class name
     */
    String className;

    /**
     * primary key of the target instance
     */
    Object key;

    /**
     * array of fields
     */
    Object[] fields;

    /**
     * update counter of the target instance, used to order records
     */
    BigInteger updateCount;

    public AddRecord() {
    }

    /**
     * Copies the caller's array so later changes by the caller do not reach the record, and starts
     * the counter at zero; a null array throws NullPointerException.
     */
    public AddRecord(String className, Object key, Object[] fields) {
        this.className = className;
        this.key = key;
        this.fields = Arrays.copyOf(fields, fields.length);
        this.updateCount = BigInteger.ZERO;
    }

    /**
     * The class comes from the wrapped space entry and the counter from the entry itself, so a
     * replayed record keeps its place in the update order; the fields array is stored as the entry
     * returns it, with no copy here.
     */
    public AddRecord(Entry<?> entry) {
        this.className = entry.getSpaceEntry().getClass().getName();
        this.key = entry.getPrimaryKey();
        this.fields = entry.getFields();
        this.updateCount = entry.getUpdateCount();
    }

    /**
     * Gets the target object, creates a new, fills it and return the entry
     * @param accessor accessor to the class
     * @param <T> dont care
     * @return new entry
     */
    public <T> Entry<T> convert(Accessor<T> accessor) {
        T object = accessor.getBlankObject();
        // Each pair reads fields[index], so the record needs at least as many slots as the highest
        // pair index plus one, or an ArrayIndexOutOfBoundsException follows.
        Object[] fields = getFields();
        List<GetSetPair<T>> pairs = accessor.getGetSetPairs();
        for (GetSetPair<T> pair : pairs) {
            pair.set(object, fields[pair.getIndex()]);
        }
        Entry<T> ret = new Entry<T>(object, accessor);
        // Carrying the counter over keeps the rebuilt entry's position in the update order.
        ret.setUpdateCount(updateCount);
        return ret;
    }

    void setClassName(String className) {
        this.className = className;
    }

    /**
     * The array is sized by the pair count and filled by each pair's index, so three pairs with
     * indexes 0, 1, 2 give three slots; a slot that no pair's index claims stays null.
     */
    public <T> AddRecord(Accessor<T> accessor, T data) {
        this.className = data.getClass().getName();
        this.key = accessor.getPrimaryKeyGetSetPair().get(data);
        List<GetSetPair<T>> pairs = accessor.getGetSetPairs();
        this.fields = new Object[pairs.size()];
        for (GetSetPair<T> pair : pairs) {
            this.fields[pair.getIndex()] = pair.get(data);
        }
        this.updateCount = BigInteger.ZERO;
    }

    public String getClassName() {
        return className;
    }

    public Object getKey() {
        return key;
    }

    public Object[] getFields() {
        return Arrays.copyOf(fields, fields.length);
    }

    /**
     * Checks the key, then the length, then each field with null-aware equality, returning false
     * at the first difference and printing which kind it was; a null key on this record throws
     * NullPointerException.
     */
    boolean isSameFields(AddRecord ar) {
        if (!this.key.equals(ar.key)) {
            System.err.println("key different" + getClassName());
            return false;
        }
        if (this.fields.length != ar.fields.length) {
            System.err.println("length different" + getClassName());
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            if (!Objects.equals(this.fields[i], ar.fields[i])) {
                System.err.println("fields different" + getClassName());
                return false;
            }
        }
        return true;
    }

    /**
     * The fields go out as a count followed by each value, and readExternal must read back this
     * exact sequence.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(className);
        out.writeObject(key);
        out.writeInt(fields.length);
        for (int i = 0; i < fields.length; i++) {
            out.writeObject(fields[i]);
        }
        out.writeObject(updateCount);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        className = (String) in.readObject();
        key = in.readObject();
        int size = in.readInt();
        // A negative count cannot come from writeExternal, so the stream is treated as corrupted.
        if (size < 0) {
            throw new StreamCorruptedException("Invalid field count: " + size);
        }
        // Capacity is capped at 64 so a large count read from the stream reserves no memory before
        // its values actually arrive; the list grows as values are read.
        List<Object> values = new ArrayList<Object>(Math.min(size, 64));
        for (int i = 0; i < size; i++) {
            values.add(in.readObject());
        }
        fields = values.toArray();
        updateCount= (BigInteger) in.readObject();
    }

    public BigInteger getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(BigInteger updateCount) {
        this.updateCount = updateCount;
    }

    @Override
    public int compareTo(AddRecord o) {
        // Throws NullPointerException if either counter is null, as it is after the no-arg
        // constructor until readExternal or setUpdateCount runs.
        return this.updateCount.compareTo(o.updateCount);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AddRecord)){
            return false;
        }
        AddRecord oa = (AddRecord) o;
        return this.compareTo(oa) == 0;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the counter, which stays consistent with equals because
        // equal counters give equal values.
        return this.updateCount.intValue();
    }
}
