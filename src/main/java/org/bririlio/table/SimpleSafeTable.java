/*
 * Wraps a SimpleUnsafeTable with a ReentrantReadWriteLock so several threads can share one table:
 * read, readMultiple, readById and size hold the read lock, while write, take, takeMultiple and
 * takeById hold the exclusive write lock. Every row or list handed out comes back through the
 * delegate's getObjectCopy or getObjectListCopy after the lock is released, and write passes the
 * incoming row through getObjectCopy before locking.
 */
package org.bririlio.table;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.query.TableQuery;

public class SimpleSafeTable<T> implements Table<T> {
	private final SimpleUnsafeTable<T> delegate;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	public SimpleSafeTable(Class<T> clazz) {
		delegate = new SimpleUnsafeTable<T>(clazz);
	}
	
	public SimpleSafeTable(Class<T> clazz, CurrentTimeProvider timeProvider) {
		delegate = new SimpleUnsafeTable<T>(clazz, timeProvider);
	}

	public void write(T row) {
		// getObjectCopy runs before the write lock is taken, so that work does not hold other
		// readers and writers out.
		T copy = delegate.getObjectCopy(row);
		lock.writeLock().lock();
		try {
			delegate.write(copy);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public T read(TableQuery<T> query) {
		T ret = null;
		lock.readLock().lock();
		try {
			ret = delegate.read(query);
		}
		finally {
			lock.readLock().unlock();
		}
		// The result is passed through getObjectCopy only after the read lock is released.
		return delegate.getObjectCopy(ret);
	}

	public List<T> readMultiple(TableQuery<T> query) {
		List<T> ret = null;
		lock.readLock().lock();
		try {
			ret = delegate.readMultiple(query);
		}
		finally {
			lock.readLock().unlock();
		}
		return delegate.getObjectListCopy(ret);
	}

	public T take(TableQuery<T> query) {
		T ret = null;
		lock.writeLock().lock();
		try {
			ret = delegate.take(query);
		}
		finally {
			lock.writeLock().unlock();
		}
		return delegate.getObjectCopy(ret);
	}

	public List<T> takeMultiple(TableQuery<T> query) {
		List<T> ret = null;
		lock.writeLock().lock();
		try {
			ret = delegate.takeMultipleAndRemove(query);
		}
		finally {
			lock.writeLock().unlock();
		}
		return delegate.getObjectListCopy(ret);
	}

	public T readById(Object primaryKey) {
		// A null key fails here, before any lock is taken.
		if (primaryKey==null) throw new NullPointerException("primaryKey is null");
		T ret = null;
		lock.readLock().lock();
		try {
			ret = delegate.readById(primaryKey);
		}
		finally {
			lock.readLock().unlock();
		}
		return delegate.getObjectCopy(ret);
	}

	public CurrentTimeProvider getCurrentTimeProvider() {
		return delegate.getCurrentTimeProvider();
	}

	public T takeById(Object primaryKey) {
		if (primaryKey==null) throw new NullPointerException("primaryKey is null");
		T ret = null;
		lock.writeLock().lock();
		try {
			ret = delegate.takeByIdAndRemove(primaryKey);
		}
		finally {
			lock.writeLock().unlock();
		}
		return delegate.getObjectCopy(ret);
	}
	
	public int size() {
		int ret = 0;
		lock.readLock().lock();
		try {
			ret = delegate.size();
		}
		finally {
			lock.readLock().unlock();
		}
		return ret;
	}
}
