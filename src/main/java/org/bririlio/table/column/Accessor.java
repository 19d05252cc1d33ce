package org.bririlio.table.column;

import java.util.List;

/**
 * This interface allows access to the properties of an Object without using the reflection API.
 *
 * @param <T>
 *            the type parameter
 */
public interface Accessor<T> {

	/**
	 * Gets the primary key get set pair.
	 *
	 * @return the primary key get set pair
	 */
	public GetSetPair<T> getPrimaryKeyGetSetPair();

	/**
	 * Gets the thread id get set pair.
	 *
	 * @return the thread id get set pair
	 */
	public GetSetPair<T> getThreadIdGetSetPair();

	/**
	 * Gets the partition id get set pair.
	 *
	 * @return the partition id get set pair
	 */
	public GetSetPair<T> getPartitionIdGetSetPair();

	/**
	 * Gets the list of GetSetPair, one per field.
	 *
	 * @return a list of GetSetPair
	 */
	public List<GetSetPair<T>> getGetSetPairs();

	/**
	 * Return one GetSetPair.
	 *
	 * @param field
	 *            the field
	 * @return the GetSetPair associated with the given field name. If missing, return null.
	 */
	public GetSetPair<T> getGetSetPair(String field);

	/**
	 * Gets a blank object.
	 *
	 * @return a blank instance of this Accessor type
	 */
	public T getBlankObject();

	/**
	 * Gets the class this {@link Accessor} is type-bound to.
	 * 
	 * @return the {@link Class} object of this {@link Accessor} type <code>T</code>
	 */
	public Class<T> getTargetClass();

	/**
	 * <code>True</code> for local, which means this table's contents are only located on this space.
	 * <code>False</code> means it's only located in distributed spaces and a local cache is updated,
	 * if needed.
	 *
	 * @return <code>True</code> for local space binding.
	 */
	public boolean isLocalRecord();

	/**
	 * <code>True</code> for locally changed values to be propagated to its copies stored in
	 * distributed spaces and their local caches.
	 *
	 * @return <code>True</code> for updatable spaces. <code>False</code> usually means you won't be
	 *         allowed to change the values in this space; just create new records instead.
	 */
	public boolean isUpdatableRecord();
}
