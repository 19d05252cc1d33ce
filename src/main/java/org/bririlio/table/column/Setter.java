package org.bririlio.table.column;

/**
 * The {@link Setter} part of an {@link Accessor}'s {@link GetSetPair} set.
 *
 * @param <T>
 *            the type parameter
 */
public interface Setter<T> {

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName();

	/**
	 * Sets the.
	 *
	 * @param target
	 *            the target
	 * @param value
	 *            the value
	 */
	public void set(T target, Object value);
}
