/*
 * Pairs a per-context Isolator with a set of locked primary keys, both built from the accessor's
 * primary key index type.
 */
package org.bririlio.table;

import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.IndexedSet;

public class IsolatorContext<T> {

	
	Isolator<T> isolator;
	
	IndexedSet<Object> lockedKeys;
	
	final Accessor<T> accessor;
	
	final CurrentTimeProvider timeProvider;

	public IsolatorContext(Accessor<T> accessor, CurrentTimeProvider timeProvider) {
		this.accessor = accessor;
		this.timeProvider = timeProvider;
		isolator = new Isolator<T>(accessor, timeProvider);
		lockedKeys = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
	}
	
	/**
	 * Replaces both objects rather than emptying them, so references taken earlier from
	 * getIsolator or getLockedKeys keep their old contents.
	 */
	public void clear() {
		isolator = new Isolator<T>(accessor, timeProvider);
		lockedKeys = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
	}

	public Isolator<T> getIsolator() {
		return isolator;
	}

	public IndexedSet<Object> getLockedKeys() {
		return lockedKeys;
	}
	
	
}
