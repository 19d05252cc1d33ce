package org.bririlio.table;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.Setter;

/**
 * A snapshot of one record. Field values and the key are captured once at construction, in the
 * accessor's pair order. Ordering, equality and hashing go by update count only, so two entries
 * with the same count are equal whatever their content.
 */
public class Entry<T> implements Comparable<Entry<T>> {
	// This is a storage unit.
	
	/**
	 * Actual entry.
	 */
	T spaceEntry;
	
	/**
	 * Key
	 */
	Object key;
	
	/**
	 * Getters
	 */
	final Accessor<T> accessor;
	
	/**
	 * Update count.
	 */
	BigInteger updateCount;

	/**
	 * Marks the entry as removed.
	 */
	boolean removed;	
	
	Object[] fields;
	byte[] bytes;

	public Entry(T entry, Accessor<T> accessor) {
		this(entry, accessor, null);
	}
	
	public Entry(T entry, Accessor<T> accessor, BigInteger updateCount) {
		this.spaceEntry = entry;
		this.accessor = accessor;
		this.updateCount = updateCount;
		removed = false;
		
		// Later changes to spaceEntry are not reflected in fields or key.
		fields = new Object[accessor.getGetSetPairs().size()];
		bytes = null;
		
		List<GetSetPair<T>> getters = accessor.getGetSetPairs();
		
		for(int i=0; i<getters.size(); i++) {
			Getter<T> getter = getters.get(i);
			Object value = getter.get(spaceEntry);
			fields[i] = value;
		}
		
		key = accessor.getPrimaryKeyGetSetPair().get(spaceEntry);
	}
	
	/**
	 * Retrieves the primary key.
	 * @return Object the key.
	 */
	public Object getPrimaryKey() {
		return key;
	}
	
	public Entry(Entry<T> entry) {
		// Copies the state and rebuilds the space entry from the fields.
		this.spaceEntry = entry.spaceEntry;
		this.accessor = entry.accessor;
		this.updateCount = entry.updateCount;
		this.removed = entry.removed;
		this.bytes = entry.bytes;
		
		fields = new Object[entry.fields.length];
		for(int i=0; i<fields.length; i++) {
			fields[i] = entry.fields[i];
		}
		
		this.key = entry.key;
		
		// The copy gets its own object, rebuilt from the copied fields. The field values
		// themselves and the bytes array are shared with the source.
		this.spaceEntry = accessor.getBlankObject();
		
		List<GetSetPair<T>> getSet = accessor.getGetSetPairs();
		
		// The number of pairs must equal the number of stored fields, or the positions would not
		// line up.
		if(getSet.size()!=fields.length) {
			throw new IllegalOperationException("Field size mismatch");
		}
		
		for(int i=0; i<getSet.size(); i++) {
			getSet.get(i).set(spaceEntry, entry.fields[i]);
		}
	}
	
	/**
	 * Fills up the byte[].
	 * @throws IOException if it is can not serialize it.
	 */
	public void serialize() throws IOException {
		
		// This reads live values from spaceEntry, not the captured fields. Every value must be
		// Serializable, or writeObject throws an IOException.
		List<GetSetPair<T>> pairs = accessor.getGetSetPairs();
		Object[] fields = new Object[pairs.size()];
		for(int i=0; i<pairs.size(); i++) {
			fields[i] = pairs.get(i).get(spaceEntry);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(fields);
		oos.close();
		bytes = os.toByteArray();
	}
	

	/**
	 * It returns null, if there is no value at that location.
	 * @param index of field.
	 * @return deduced field value.
	 */
	public Object getField(int index) {
		return fields[index];
	}
	
	public Object[] getFields() {
		// The array is copied, but the values in it are shared.
		return Arrays.copyOf(fields, fields.length);
	}
	
	/**
	 * Marks the Container as "removed";
	 * @param removed
	 */
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
	
	/**
	 * Decides if the Container has been marked as removed.
	 * @return true if it has been removed.
	 */
	public boolean isRemoved() {
		return removed;
	}
	
	/**
	 * Retrieves the object.
	 * @return Object the object.
	 */
	public T getSpaceEntry() {
		// Shallow. Do not alter it.
		return spaceEntry;
	}
	
	/**
	 * Retrieves a new copy of the object built from the stored fields.
	 * @return Object the object.
	 */
	public T getEntryCopy() {
		T ret = accessor.getBlankObject();
		
		List<GetSetPair<T>> getSet = accessor.getGetSetPairs();
		if(getSet.size()!=fields.length) {
			throw new IllegalOperationException("Field size mismatch");
		}
		
		for(int i=0; i<getSet.size(); i++) {
			Setter<T> setter = getSet.get(i);
			setter.set(ret, fields[i]);
		}
		
		return ret;
	}
	
	/**
	 * Retrieves the container's current update count.
	 * @return update count.
	 */
	public BigInteger getUpdateCount() {
		return updateCount;
	}
	
	public void setUpdateCount(BigInteger updateCount) {
		this.updateCount = updateCount;
	}

	@Override
	public int compareTo(Entry<T> other) {
		// Throws NullPointerException if either count is null, as with entries built by the
		// two-argument constructor.
		return updateCount.compareTo(other.updateCount);
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof Entry) {
			@SuppressWarnings("unchecked")
			Entry<T> that = (Entry<T>)other;
			return this.compareTo(that)==0;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// intValue keeps only the low 32 bits. This still agrees with equals, because equal counts
		// give equal hashes.
		return updateCount.intValue();
	}
	
	public Accessor<T> getAccessor() {
		return accessor;
	}
}
