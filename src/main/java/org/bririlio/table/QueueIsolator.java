/*
 * An IndexedMap from primary key to Entry, tagged with the ContextId it was created for.
 */
package org.bririlio.table;

import org.bririlio.annotation.IndexType;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.thread.ContextId;

public class QueueIsolator<T> extends IndexedMap<Object, Entry<T>> {
	
	final ContextId contextId;

	public QueueIsolator(IndexType type, ContextId contextId) {
		super(type);
		this.contextId = contextId;
	}

	public ContextId getContextId() {
		return contextId;
	}

}
