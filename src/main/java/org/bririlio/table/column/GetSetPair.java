package org.bririlio.table.column;

import org.bririlio.annotation.IndexType;

/**
 * A pair of {@link Getter} and {@link Setter} for every field of a table. It also knows its field
 * {@link #index} number for fast access to the underlying objects.
 *
 * @param <T>
 *            the type parameter
 */
public class GetSetPair<T> implements Getter<T>, Setter<T> {
	/* (non-Javadoc)
	 * @see org.bririlio.table.column.Getter#getName()
	 */
	@Override
	public String getName() {
		// The name comes only from the getter; the setter's name is never consulted here.
		return getter.getName();
	}

	/** The getter. */
	private Getter<T> getter;
	
	/** The setter. */
	private Setter<T> setter;
	
	/** The index. */
	private int index;

	/**
	 * Instantiates a new gets the set pair.
	 *
	 * @param getter
	 *            the getter
	 * @param setter
	 *            the setter
	 * @param index
	 *            the index
	 */
	public GetSetPair(Getter<T> getter, Setter<T> setter, int index) {
		// The index is the field's position, kept for positional access to stored field values
		// without a name lookup.
		this.getter = getter;
		this.setter = setter;
		this.index = index;
	}

	/**
	 * Instantiates a new gets the set pair.
	 */
	public GetSetPair() {
		// Getter and setter stay null, and neither can be set later, so any delegating call on
		// such an instance throws NullPointerException.
		this.getter = null;
		this.setter = null;
		this.index = 0;
	}

	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Sets the.
	 *
	 * @param target
	 *            the target
	 * @param value
	 *            the value
	 */
	@Override
	public void set(T target, Object value) {
		setter.set(target, value);
	}

	/**
	 * Gets the.
	 *
	 * @param target
	 *            the target
	 * @return the object
	 */
	@Override
	public Object get(T target) {
		return getter.get(target);
	}

	/**
	 * Checks if is null.
	 *
	 * @param field
	 *            the field
	 * @return true, if is null
	 */
	@Override
	public boolean isNull(Object field) {
		return getter.isNull(field);
	}

	/* (non-Javadoc)
	 * @see org.bririlio.table.column.Getter#getIndexType()
	 */
	@Override
	public IndexType getIndexType() {
		return getter.getIndexType();
	}

	/* (non-Javadoc)
	 * @see org.bririlio.table.column.Getter#getReturnType()
	 */
	@Override
	public Class<?> getReturnType() {
		return getter.getReturnType();
	}

}
