/*
 * Gives each thread its own pending view of a table backed by a shared SimpleUnsafeTable. Reads,
 * writes and takes go to the thread's IsolatorContext and reach the back store only on commit.
 * Reads merge back entries with the thread's pending ones and record the first version seen of
 * each key. lock() then checks under the write lock that no other thread holds those keys and that
 * each back entry's update count still equals the one recorded, so commit() can copy the pending
 * entries into the back store and wake threads blocked in take(query, timeout). A table-wide
 * ReadWriteLock guards the back store and the shared lockedObjects set.
 */
package org.bririlio.table;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bririlio.exception.LockException;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.table.query.TableQuery;
import org.bririlio.table.query.TemplateQuery;

public class SimpleTable<T> implements TransactionalTable<T> {
	private final SimpleUnsafeTable<T> back;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Monitor that commit notifies after writing; the timed take waits on it.
	 */
	private final Object underlyingChanged;
	/**
	 * Keys that any thread has locked and not yet committed, unlocked or rolled back; changed only
	 * under the write lock.
	 */
	private final IndexedSet<Object> lockedObjects;
	/**
	 * Per-thread isolator plus the keys that thread locked; commit and rollback remove it, so the
	 * thread's next call starts with a fresh context.
	 */
	private final ThreadLocal<IsolatorContext<T>> threadContext;
	private final Accessor<T> accessor;
	/**
	 * When true, lock() serializes each pending entry and fails with IllegalArgumentException if
	 * that throws.
	 */
	private boolean serialized;
	private EntryListener<T> listener;
	/**
	 * Set when a timed take is interrupted; commit and rollback clear it.
	 */
	private final ThreadLocal<Boolean> interrupted = new ThreadLocal<Boolean>() {

		@Override
		public Boolean initialValue() {
			return Boolean.FALSE;
		}
		
	};

	public SimpleTable(SimpleUnsafeTable<T> backMap) {
		this.back = backMap;
		underlyingChanged = new Object();

		accessor = back.getAccessor();
		lockedObjects = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair()
				.getIndexType());

		threadContext = new ThreadLocal<IsolatorContext<T>>() {
			protected IsolatorContext<T> initialValue() {
				return new IsolatorContext<T>(accessor, backMap.getCurrentTimeProvider());
			}
		};

		serialized = false;
		accessor.getBlankObject();
	}

	public SimpleTable(Class<T> clazz) {
		this(clazz, null);
	}
	
	public SimpleTable(Class<T> clazz, CurrentTimeProvider currentTimeProvider) {
		this(new SimpleUnsafeTable<T>(clazz, currentTimeProvider));
	}

	public void setEntryListener(EntryListener<T> listener) {
		this.listener = listener;
	}

	public void setSerialized(boolean serialized) {
		this.serialized = serialized;
	}

	public int size() {
		lock.readLock().lock();
		try {
			return back.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Counts only this thread's pending keys, not the back store.
	 */
	public int getPendingSize() {
		IsolatorContext<T> context = this.threadContext.get();
		return context.getIsolator().getUpdatedKeys().size();
	}

	public void lock() throws LockException {
		IsolatorContext<T> context = this.threadContext.get();
		// A second lock() call returns at once, so keys are checked and locked only once per
		// transaction.
		if (context.getIsolator().getState() == Isolator.State.LOCKED) {
			return;
		}
		context.getIsolator().setState(Isolator.State.LOCKED);

		// With nothing pending, no shared state is touched and commit later finds no locked keys.
		if (context.getIsolator().getUpdatedKeys().size() == 0) {
			return;
		}

		lock.writeLock().lock();
		try {
			IndexedSet<Object> myobjects = new IndexedSet<Object>(
					accessor.getPrimaryKeyGetSetPair().getIndexType());
			// Each key fails if another thread has locked it; if an update count was recorded for
			// it, the back entry must still exist with that count (say 5 was read and another
			// commit stored 7: the counts differ and LockException is thrown); with no recorded
			// count, the key must not exist in the back store.
			for (Object key : context.getIsolator().getUpdatedKeys()) {
				if (lockedObjects.contains(key)) {
					// Each failure rolls back first; the write lock is reentrant, so rollback can
					// take it again here.
					rollback();
					throw new LockException("Locked object key = "
							+ key);
				}

				if (serialized) {
					Entry<T> frontEntry = context.getIsolator()
							.getEntry(key);
					try {
						frontEntry.serialize();
					} catch (Exception e) {
						rollback();
						throw new IllegalArgumentException(
								"Failed to serialize a field in "
										+ frontEntry.getSpaceEntry().getClass());
					}
				}

				myobjects.add(key);

				Entry<T> uc = back.getEntry(key);
				BigInteger updateCount = context.getIsolator()
						.getBackUpdateCount(key);
				if (updateCount != null) {
					if (uc == null) {
						rollback();
						throw new LockException("Removed data key = "
								+ key);
					}
					BigInteger oldCount = uc.getUpdateCount();
					if (oldCount == null
							|| !(updateCount.equals(oldCount))) {
						rollback();
						throw new LockException("Existing data key = "
								+ key);
					}
				} else {
					if (uc != null) {
						rollback();
						throw new LockException(
								"Unknown object already exists key = "
										+ key);
					}
				}
			}
			// Keys join the shared set only after all of them pass, so a failure locks none.
			lockedObjects.addAll(myobjects);
			context.getLockedKeys().addAll(myobjects);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the isolator to CREATED and releases the keys this thread locked; pending updates
	 * stay in the isolator.
	 */
	public void unlock() {
		IsolatorContext<T> context = this.threadContext.get();
		context.getIsolator().setState(Isolator.State.CREATED);
		if (context.getLockedKeys().size() == 0) {
			return;
		}

		lock.writeLock().lock();
		lockedObjects.removeAll(context.getLockedKeys());
		lock.writeLock().unlock();
		context.getLockedKeys().clear();
	}

	public void commit() {
		// synchronize and check all objects
		lock();
		IsolatorContext<T> context = this.threadContext.get();
		// No locked keys means lock() found no pending updates, so there is nothing to write; only
		// thread state is dropped.
		if (context.getLockedKeys().size()==0) {
			interrupted.remove();
			threadContext.remove();
			return;
		}
		lock.writeLock().lock();
		try {
			IndexedSet<Object> keyset = context.getIsolator()
					.getUpdatedKeys();
			ArrayList<Entry<T>> entryArray = new ArrayList<Entry<T>>(keyset.size());
			for (Object key : keyset) {
				Entry<T> fc = context.getIsolator().getEntry(key);
				entryArray.add(fc);
			}
			// Put the updated contents to the back contents
			Collections.sort(entryArray);
			for (Entry<T> entry : entryArray) {
				back.setEntry(new Entry<T>(entry));
			}
		} finally {
			// Runs even if setEntry throws, so the keys are released and the thread's state is
			// discarded either way.
			lockedObjects.removeAll(context.getLockedKeys());
			lock.writeLock().unlock();
			context.clear();
			threadContext.remove();
			interrupted.remove();
		}
		// Notified after the write lock is released, so woken waiters can query the new contents
		// at once.
		synchronized (underlyingChanged) {
			underlyingChanged.notifyAll();
		}
	}

	/**
	 * Discards every pending update by dropping the thread's context; none of it reaches the back
	 * store.
	 */
	public void rollback() {
		IsolatorContext<T> context = this.threadContext.get();
		lock.writeLock().lock();
		lockedObjects.removeAll(context.getLockedKeys());
		lock.writeLock().unlock();
		threadContext.remove();
		interrupted.remove();
	}

	/**
	 * The first check and wait happen while holding the monitor, and commit notifies while holding
	 * it too, so a commit landing between the check and the wait is not missed. For a 1000 ms
	 * timeout with no match after waking at 300 ms, the next wait is 700 ms. A timeout of 0 makes
	 * wait block until a commit notifies.
	 */
	public T take(TableQuery<T> query, long timeout) {
		long start = System.currentTimeMillis();

		long remainingTime = timeout;
		while (true) {
			T ret = null;
			synchronized (underlyingChanged) {
				ret = take(query);
				if (ret!=null) return ret;
				try {
					underlyingChanged.wait(remainingTime);
				} catch (InterruptedException e) {
					// Interruption is recorded for isInterrupted and treated as no result.
					interrupted.set(true);
					return null;
				}
			}
			ret = take(query);
			if (ret!=null) return ret;
			
			long now = System.currentTimeMillis();
			// If the clock moved backwards, elapsed time is measured from now.
			if (now < start) {
				start = now;
			}
			if ((now - start) >= timeout) {
				return null;
			}
			remainingTime = timeout - (now - start);
		}
	}

	public void write(T object) {
		IsolatorContext<T> context = this.threadContext.get();
		
		Object primaryKey = accessor.getPrimaryKeyGetSetPair().get(object); 
		// Reading first records the back version as this thread's first view of the key, which
		// lock() later checks; a key absent from the back store records nothing and is treated as
		// new.
		readById(primaryKey);
		
		Object id = accessor.getPrimaryKeyGetSetPair().get(object);
		if (id==null) throw new IllegalArgumentException("primary key is null");

		// The object is stamped using the back store's time provider before the entry is built.
		SimpleUnsafeTable.autoTimestamp(object, back.getCurrentTimeProvider());

		// Create the next count and store it with the entry.
		BigInteger nextCount = back.updateCounter.incrementAndGet();
		Entry<T> container = new Entry<T>(object, accessor,
				nextCount);
		context.getIsolator().setEntry(container);
		
		if (listener!=null) {
			listener.entryAdded(accessor, object);
		}
	}
	
	private void entryRemoved(IsolatorContext<T> context, T object) {
		if (listener!=null) {
			listener.entryRemoved(accessor, object);
		}
	}

	public T read(TableQuery<T> query) {
		IsolatorContext<T> context = this.threadContext.get();

		IndexedMap<Object, Entry<T>> local = context.getIsolator()
				.readMultipleEntries(query);

		IndexedMap<Object, Entry<T>> back = readMultipleBackEntries(query);

		List<Entry<T>> entries = mergeAndSortValidEntries(query, local,
				back);

		// No match gives null.
		if (entries.size() == 0)
			return null;
		
		Entry<T> entry = entries.get(0);

		// Keep repeated reading consistency
		if (context.getIsolator().getEntry(entry.getPrimaryKey()) == null) {
			entry = new Entry<T>(entry);
			context.getIsolator().setFirstEntry(entry);
		}
		return entry.getSpaceEntry();
	}

	/**
	 * A back entry is used only when the isolator holds nothing for its key, checked against all
	 * pending keys, not just matches. If back key 1 matches but this thread updated key 1 so it no
	 * longer matches, the local map lacks it and the back entry is skipped, so key 1 is not
	 * returned. Removed entries are dropped from both sides, and local ones override back ones.
	 */
	private List<Entry<T>> mergeAndSortValidEntries(
			TableQuery<T> query,
			IndexedMap<Object, Entry<T>> local,
			IndexedMap<Object, Entry<T>> back) {
		IsolatorContext<T> context = this.threadContext.get();
		IndexedMap<Object, Entry<T>> entryMap = new IndexedMap<Object, Entry<T>>(
				accessor.getPrimaryKeyGetSetPair().getIndexType());
		for (Object key : back.keySet()) {
			Entry<T> localEntry = context.getIsolator().getEntry(key);
			if (localEntry != null) {
				continue;
			}
			Entry<T> backEntry = back.get(key);

			if (backEntry.isRemoved()) {
				continue;
			}
			entryMap.put(key, backEntry);
		}

		for (Object key : local.keySet()) {
			Entry<T> localEntry = local.get(key);

			if (localEntry.isRemoved()) {
				continue;
			}

			entryMap.put(key, localEntry);
		}
		return query.sortAndLimit(accessor, entryMap);
	}

	public List<T> readMultiple(TableQuery<T> query) {
		IsolatorContext<T> context = this.threadContext.get();

		IndexedMap<Object, Entry<T>> local = context.getIsolator()
				.readMultipleEntries(query);

		IndexedMap<Object, Entry<T>> back = readMultipleBackEntries(query);

		List<Entry<T>> entries = mergeAndSortValidEntries(query, local,
				back);
		ArrayList<T> ret = new ArrayList<T>(entries.size());

		if (entries.size() == 0)
			return ret;
		for (Entry<T> entry : entries) {
			
			// Keep repeated reading consistency
			if (context.getIsolator().getEntry(entry.getPrimaryKey()) == null) {
				entry = new Entry<T>(entry);
				context.getIsolator().setFirstEntry(entry);
			}
			ret.add(entry.getSpaceEntry());
		}
		return ret;
	}

	/**
	 * Marks the first match removed in this thread's isolator only; the back store changes at
	 * commit.
	 */
	public T take(TableQuery<T> query) {
		IsolatorContext<T> context = this.threadContext.get();

		IndexedMap<Object, Entry<T>> local = context.getIsolator()
				.readMultipleEntries(query);

		IndexedMap<Object, Entry<T>> back = readMultipleBackEntries(query);

		List<Entry<T>> entries = mergeAndSortValidEntries(query, local,
				back);
		if (entries.size() == 0)
			return null;

		Entry<T> entry = entries.get(0);
		entry = new Entry<T>(entry);
		entry.setRemoved(true);
		// A key seen for the first time is registered with setFirstEntry so lock() still checks
		// its back version.
		if (context.getIsolator().getEntry(entry.getPrimaryKey()) == null) {
			context.getIsolator().setFirstEntry(entry);
		} else {
			context.getIsolator().setEntry(entry);
		}
		entryRemoved(context, entry.getSpaceEntry());
		return entry.getSpaceEntry();
	}

	public List<T> takeMultiple(TableQuery<T> query) {
		IsolatorContext<T> context = this.threadContext.get();

		IndexedMap<Object, Entry<T>> local = context.getIsolator()
				.readMultipleEntries(query);

		IndexedMap<Object, Entry<T>> back = readMultipleBackEntries(query);

		List<Entry<T>> entries = mergeAndSortValidEntries(query, local,
				back);
		ArrayList<T> ret = new ArrayList<T>(entries.size());
		if (entries.size() == 0)
			return ret;

		// Each match is copied, marked removed and registered the same way as in take.
		for (Entry<T> entry : entries) {
			entry = new Entry<T>(entry);

			entry.setRemoved(true);

			if (context.getIsolator().getEntry(entry.getPrimaryKey()) == null) {
				context.getIsolator().setFirstEntry(entry);
			} else {
				context.getIsolator().setEntry(entry);
			}

			entryRemoved(context, entry.getSpaceEntry());
			ret.add(entry.getSpaceEntry());
		}
		return ret;
	}

	public void clearUpdates() {
		IsolatorContext<T> context = this.threadContext.get();
		context.getIsolator().clear();
	}

	/**
	 * Takes every row matched by a template built from the blank object; the removals stay pending
	 * until commit.
	 */
	public void clear() {
		T emptyObject = accessor.getBlankObject();
		takeMultiple(new TemplateQuery<T>(emptyObject)) ;
	}
	
	/**
	 * The isolator's entry wins, even when marked removed; a back entry found here is not recorded
	 * in the isolator.
	 */
	public Entry<T> getEntry(Object key) {
		IsolatorContext<T> context = this.threadContext.get();
		Entry<T> ret = context.getIsolator().getEntry(key);
		if (ret != null) {
			return ret;
		}
		lock.readLock().lock();
		try {
			return back.getEntry(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	public void setEntry(Entry<T> entry) {

		IsolatorContext<T> context = this.threadContext.get();
		
		// Reading first records the back version before the entry is replaced.
		readById(entry.getPrimaryKey());
		context.getIsolator().setEntry(entry);
		if (listener!=null) {
			if (entry.isRemoved()) {
				listener.entryRemoved(accessor, entry.getSpaceEntry());
			} else {
				listener.entryAdded(accessor, entry.getSpaceEntry());
			}
		}
	}

	/**
	 * No removed entries are filtered out here.
	 */
	public IndexedSet<Object> keySet() {
		// This holds the keyset in terms of front contents and back map's
		// contents
		IndexedSet<Object> ret = new IndexedSet<Object>(
				accessor.getPrimaryKeyGetSetPair().getIndexType());

		IsolatorContext<T> context = this.threadContext.get();

		ret.addAll(context.getIsolator().keySet());
		lock.readLock().lock();
		try {
			ret.addAll(back.keySet());
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	public T readById(Object primaryKey) {
		IsolatorContext<T> context = this.threadContext.get();

		// A pending entry wins; if marked removed the key reads as absent.
		Entry<T> entry = context.getIsolator().getEntry(primaryKey);
		if (entry != null) {
			if (entry.isRemoved())
				return null;

			return entry.getSpaceEntry();
		}

		lock.readLock().lock();
		try {
			entry = back.getEntry(primaryKey);
		} catch (Throwable e) {
			// A failed lookup is treated as not found
			lock.readLock().unlock();
			if (entry != null && !entry.isRemoved()) {
				entry = new Entry<T>(entry);
				throw e;
			}
			return null;
		}
		lock.readLock().unlock();

		// Only a live back entry is copied and registered as the first version.
		if (entry!=null) {
			if (!entry.isRemoved()) {
				entry = new Entry<T>(entry);
				context.getIsolator().setFirstEntry(entry);
				return entry.getSpaceEntry();
			}
		}

		return null;
		
	}

	public T takeById(Object primaryKey) {
		IsolatorContext<T> context = this.threadContext.get();

		// A pending entry is marked removed in place and stored back.
		Entry<T> entry = context.getIsolator().getEntry(primaryKey);
		if (entry != null) {
			if (entry.isRemoved())
				return null;

			entry.setRemoved(true);
			context.getIsolator().setEntry(entry);

			entryRemoved(context, entry.getSpaceEntry());
			return entry.getSpaceEntry();
		}

		lock.writeLock().lock();
		try {
			entry = back.getEntry(primaryKey);
		} catch (Throwable e) {
			// A failed lookup is treated as not found
			lock.writeLock().unlock();
			if (entry != null && !entry.isRemoved()) {
				entry = new Entry<T>(entry);
				throw e;
			}
			return null;
		}
		lock.writeLock().unlock();

		// A live back entry is copied, marked removed and registered as the first version, so
		// lock() still compares its update count.
		if (entry!=null) {
			if (!entry.isRemoved()) {
				entry = new Entry<T>(entry);
				entry.setRemoved(true);
				context.getIsolator().setFirstEntry(entry);

				entryRemoved(context, entry.getSpaceEntry());
				return entry.getSpaceEntry();
			}
		}

		return null;
	}

	/**
	 * Holds the read lock only for the back lookup; entries are not recorded in the isolator.
	 */
	public IndexedMap<Object, Entry<T>> readMultipleBackEntries(TableQuery<T> query) {
		lock.readLock().lock();
		try {
			return back.readMultipleEntries(query);
		} finally {
			lock.readLock().unlock();
		}
	}

	public Accessor<T> getAccessor() {
		return accessor;
	}

	public boolean isInterrupted() {
		return interrupted.get();
	}
	
	public CurrentTimeProvider getCurrentTimeProvider() {
		return back.getCurrentTimeProvider();
	}
}
