/*
 * Extends the table with change notification: each setEntry first passes the key's old entry and
 * the new one to every live listener, then stores the new one. Listeners are held through weak
 * references, so a listener referenced nowhere else can be collected; its cleared reference is
 * pruned on the next removal or event.
 */
package org.bririlio.table;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.column.Accessor;

public class NotifyingTable<T> extends SimpleUnsafeTable<T> {
	
	LinkedList<WeakReference<TableListener<T>>> listeners = new LinkedList<WeakReference<TableListener<T>>>();
	
	public NotifyingTable(Accessor<T> accessor, CurrentTimeProvider currentTimeProvider) {
		super(accessor, currentTimeProvider);
	}

	public NotifyingTable(Class<T> clazz, CurrentTimeProvider currentTimeProvider) {
		super(clazz, currentTimeProvider);
	}

	public void addTableListener(TableListener<T> listener) {
		listeners.add(new WeakReference<TableListener<T>>(listener));
	}

	public void removeTableListener(TableListener<T> listener) {
		// Compares by identity, removes every registration of the listener, and drops cleared
		// references along the way.
		Iterator<WeakReference<TableListener<T>>> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			WeakReference<TableListener<T>> wref = iterator.next();
			TableListener<T> l = wref.get();
			if(l==null) {
				iterator.remove();
			} else if(l==listener) {
				iterator.remove();
			}
		}		
	}

	@Override
	public void setEntry(Entry<T> container) {
		// The old entry is read before super.setEntry replaces it.
		fireTableChangeEvent(getEntry(container.getPrimaryKey()), container);
		super.setEntry(container);
	}

	private void fireTableChangeEvent(Entry<T> oldEntry, Entry<T> newEntry) {
		// A copy is walked, so a listener may add or remove listeners from its callback.
		Iterator<WeakReference<TableListener<T>>> iterator = new LinkedList<WeakReference<TableListener<T>>>(listeners).iterator();
		while(iterator.hasNext()) {
			WeakReference<TableListener<T>> wref = iterator.next();
			TableListener<T> l = wref.get();
			if(l==null) {
				listeners.remove(wref);
			} else {
				l.tableChangeEvent(this, oldEntry, newEntry);
			}
		}
	}
	
}
