package org.bririlio.table;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;
import org.bririlio.transaction.Transactional;
import org.bririlio.util.PojoUtil;

/**
 * Single threaded queue, single consumer and producer.
 * There can also only be a single update front/revision of each 
 * object before it is committed or rolled back.
 */
public class SingleFilteredQueue<T> implements Transactional {

	/**
	 * The query object filters what can be placed on this queue.
	 * All other objects will be ignored.
	 */
	final TableQuery<T> query;
	final Accessor<T> accessor;

	/**
	 * Each thread has its own pending set, keyed by primary key, so a second write of the same key
	 * in one transaction replaces the first.
	 */
	final ThreadLocal<QueueIsolator<T>> frontQueue = 
		new ThreadLocal<QueueIsolator<T>>() {
			@Override
			public QueueIsolator<T> initialValue() {
				return new QueueIsolator<T>(
						accessor.getPrimaryKeyGetSetPair().getIndexType(),null);
			}
	};
	
	/**
	 * Shared by all threads. It gives each pending entry the count that orders it at commit.
	 */
	final AtomicLong updateCounter = new AtomicLong();
	
	/**
	 * Thread-level flag indicates that a getNext method call on 
	 * this thread was interrupted.
	 */
	private final ThreadLocal<Boolean> interrupted = 
		new ThreadLocal<Boolean>() {
			@Override
			public Boolean initialValue() {
				return Boolean.FALSE;
			}
	};

	final BlockingDeque<T> committedQueue = new LinkedBlockingDeque<T>();
	
	boolean collapseEvents = false;

	public SingleFilteredQueue(TableQuery<T> query, Accessor<T> accessor) {
		this.query = query;
		this.accessor = accessor;
		
		/*
		 * If the table uses updatable records for this object class,
		 * then collapse events in the queue after a net update operation.
		 */
		collapseEvents = accessor.isUpdatableRecord();
	}

	/**
	 * Ignores if the object is not queuable.
	 */
	public void write(T e) {

		/*
		 * Filter using query
		 */
		if (!query.match(e, accessor))
			return;

		/*
		 * Transactional requirement for operating entry counter
		 */
		Entry<T> entry = 
			new Entry<T>(e, accessor, 
					new BigInteger("" + updateCounter.incrementAndGet()));
		

		/*
		 * Place in the front hashmap for resolving by 
		 * Key and entry so we can sync up in a collection
		 * at commit
		 */
		frontQueue.get().put(accessor.getPrimaryKeyGetSetPair().get(e), entry);

	}

	public boolean match(T e) {
		return query.match(e, accessor);
	}

	public void take(T e) {
		if (!query.match(e, accessor))
			return;

		// Drops only this thread's uncommitted write for the key. Elements already committed stay
		// queued.
		frontQueue.get().remove(accessor.getPrimaryKeyGetSetPair().get(e));
	}

	public T getNext() {
		// Does not wait. Returns null when the queue is empty.
		T ret = committedQueue.poll();
		
		return tryCollapse(ret);
	}
	
	
	/**
	 * Returns the size of the single consumer's queue.
	 */
	public int size() {
		return committedQueue.size();
	}

	/**
	 * Returns the next committed element, waiting up to the given
	 * timeout, or null if none arrived or the wait was interrupted.
	 */
	public T getNext(long timeoutMs) {
		T ret = null;

		try {
			ret = committedQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt status, so this flag
			// records it until commit or rollback.
			interrupted.set(true);
			return null;
		}
		
		return tryCollapse(ret);
	}
	
	/**
	 * Collapse events mean that the application doesn't
	 * want to process an intermediate state of an updated
	 * object if two updates are received in a queue.
	 * 
	 * Later elements with the same key are removed from the queue
	 * and the last of them is returned.
	 */
	private T tryCollapse(T e) {
		
		if (e == null)
			return null;
		
		if (!collapseEvents)
			return e;
		
		// Example: A1 was polled and the queue holds B1, A2, A3. A2 and A3 are removed, A3 is
		// returned and B1 stays.
		Iterator<T> it = committedQueue.iterator();
		T lastElement = e;
		while( it.hasNext()) {
			T next = it.next();
			if (PojoUtil.keyEquals(e, next,accessor)) {
				it.remove();
				lastElement = next;
			}
		}
		
		return lastElement;
	}
	
	public boolean isInterrupted() {
		return interrupted.get();
	}

	/**
	 * Merges the front queue into the many-threaded committed queue.
	 * 
	 * The final entry in the front set (which was blocked out until the 
	 * transaction start) is the last one to get published to the queue.
	 *
	 */
	@Override
	public void commit() {
				
		// The thread locals are removed even when nothing is pending, so no state carries over to
		// the next transaction on this thread.
		if (frontQueue.get().size() == 0) {
			/*
             * routine optimization
             */
			frontQueue.remove();
			interrupted.remove();
		    return;
		}
		/*
		 * The entries are mapped in ID->Entry for replacement for each
		 * object's updates during the transaction:
		 * 
		 * We do an ordered list of entries after collapsing them down
		 */
		ArrayList<Entry<T>> list = new ArrayList<Entry<T>>();
		list.ensureCapacity(frontQueue.get().size());
		
        for(Entry<T> e: frontQueue.get().values()) {
        	list.add(e);
        }
        
        /*
         * Sorting stage
         */
        Collections.sort(list);
        
        /*
         * The elements here are ordered correctly now, so we can
         * emit them.
         */
        for (Entry<T> e: list) {
        // Copies are published in sorted Entry order, one per key.
        committedQueue.add(e.getEntryCopy());
        }
		
		
		frontQueue.remove();
		interrupted.remove();
	}

	@Override
	public void rollback() {
		frontQueue.remove();
		interrupted.remove();
	}
	
	public TableQuery<T> getQuery() {
		return query;
	}
}
