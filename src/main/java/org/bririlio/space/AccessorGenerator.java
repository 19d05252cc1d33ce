/*
 * Factory that builds a column Accessor for an entry class.
 */
package org.bririlio.space;

import org.bririlio.table.column.Accessor;

public interface AccessorGenerator {

	public abstract <T> Accessor<T> newAccessor(Class<T> entryClazz);

}
