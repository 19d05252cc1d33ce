package org.bririlio.table.column;

import org.bririlio.annotation.IndexType;

/**
 * The {@link Getter} part of an {@link Accessor}'s {@link GetSetPair} set.
 *
 * @param <T>
 *            the type parameter
 */
public interface Getter<T> {

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName();

	/**
	 * Gets the.
	 *
	 * @param target
	 *            the target
	 * @return the object
	 */
	public Object get(T target);

	/**
	 * Checks if is null.
	 *
	 * @param field
	 *            the field
	 * @return true, if is null
	 */
	public boolean isNull(Object field);

	/**
	 * Gets the {@link IndexType}.
	 *
	 * @return the index type
	 */
	public IndexType getIndexType();

	/**
	 * Gets the return type.
	 *
	 * @return the return type
	 */
	public Class<?> getReturnType();
}
