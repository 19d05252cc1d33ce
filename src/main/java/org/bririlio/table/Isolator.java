package org.bririlio.table;

import java.math.BigInteger;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;

/**
 * A per-transaction layer over the table. It records each key's update count when the key is first
 * seeded (backUpdateCount) and every key written (updates). While LOCKED, seeding, writing and
 * clearing all throw.
 */
public class Isolator<T> extends SimpleUnsafeTable<T> {
	
	State state;
	
	public enum State {
		CREATED,
		LOCKED
	}
	
	
	
	/**
	 * Key - backed-up update count
	 * This is used for marking where it is when it is "bound"
	 * to a transaction.
	 */
	protected final IndexedMap<Object, BigInteger> backUpdateCount;

	// Keys updated within this isolator.
	protected final IndexedSet<Object> updates;

	public Isolator(Class<T> clazz, CurrentTimeProvider currentTimeProvider) {
		super(clazz, currentTimeProvider);
		
		Accessor<T> accessor = this.getAccessor();
		// Both bookkeeping structures use the primary key's index type.
		backUpdateCount = new IndexedMap<Object, BigInteger>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		updates = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		state = State.CREATED;
	}

	public Isolator(Accessor<T> accessor, CurrentTimeProvider currentTimeProvider) {
		super(accessor, currentTimeProvider);
		
		backUpdateCount = new IndexedMap<Object, BigInteger>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		updates = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		state = State.CREATED;
	}

	/**
	 * Retrieves the primary keys.
	 * @return IndexedSet<Object> keys.
	 */
	@Override
	public IndexedSet<Object> keySet() {
		return entries.keySet();
	}

	@Override
	public void setFirstEntry(Entry<T> container) {
		// Verifies if it is not already set.
		Getter<T> keyGetter = getAccessor().getPrimaryKeyGetSetPair();
		Object key = keyGetter.get(container.getSpaceEntry());

		if(getState()==State.LOCKED) {
			throw new IllegalOperationException("Map is locked.");
		}

		// A key can be seeded only once. A second attempt throws here, or when the put below
		// reports a previous count.
		if(entries.get(key)!=null) {
			throw new IllegalArgumentException("Map already has the key.");
		}

		if(backUpdateCount.put(key, container.getUpdateCount())!=null) {
			throw new IllegalArgumentException("Removed container is already copied.");	
		}
		
		// A removed entry that is seeded is recorded as updated, so the removal counts as a
		// change.
		if(container.isRemoved()) {
			readById(container.getPrimaryKey());
			updates.add(keyGetter.get(container.getSpaceEntry()));
		}
		
		super.setFirstEntry(container);
	}

	/**
	 * Retrieves the back update count of a key.
	 * @param o the primary key.
	 * @return the backed-up update count.
	 */
	public BigInteger getBackUpdateCount(Object o) {
		return backUpdateCount.get(o);
	}

	/**
	 * Retrieves the primary keys updated within this isolator.
	 * @return set of primary keys.
	 */
	public IndexedSet<Object> getUpdatedKeys() {
		return updates;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	@Override
	protected void remove(Entry<T> container) {
		remove(container, true);
	}
	
	@Override
	public void setEntry(Entry<T> container) {
		if(getState()==State.LOCKED) {
			throw new IllegalOperationException("Map is locked.");
		}
		// Every write records its key in updates, whether it is a removal or a store.
		this.readById(container.getPrimaryKey());
		Getter<T> keyGetter = getAccessor().getPrimaryKeyGetSetPair();
		updates.add(keyGetter.get(container.getSpaceEntry()));
		
		if(container.isRemoved()) {
			this.remove(container);
		} else {
			this.move(container);
		}
	}
	
	@Override
	public void clear() {
		if(getState()==State.LOCKED) {
			throw new IllegalOperationException("Map is locked.");
		}
		// The bookkeeping is reset together with the table, so counts never outlive their entries.
		backUpdateCount.clear();
		updates.clear();
		super.clear();
	}
}
