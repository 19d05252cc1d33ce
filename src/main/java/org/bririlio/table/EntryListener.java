/*
 * Callbacks receiving an accessor and the primary key of an added or removed entry.
 */
package org.bririlio.table;

import org.bririlio.table.column.Accessor;

public interface EntryListener<T> {
	public void entryAdded(Accessor<T> accessor, Object key);

	public void entryRemoved(Accessor<T> accessor, Object key);
}
