/*
 * Fans queue operations out to one SingleFilteredQueue per registered query, held in a concurrent
 * map keyed by query id. Writes and takes go to every filter, or a write goes to a single filter
 * when a query is given. getNext reads from the query's filter and records on the calling thread
 * whether that filter reported an interruption. Commit and rollback are forwarded to all filters
 * and then reset that thread's flag.
 */
package org.bririlio.table;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;

public class MultiFilteredQueue<T> implements TransactionalQueue<T> {

	ConcurrentHashMap<String, SingleFilteredQueue<T>> filters = new ConcurrentHashMap<String, SingleFilteredQueue<T>>();

	final Accessor<T> accessor;
	
	/**
	 * A per-thread flag starting at false, set by an interrupted getNext and cleared by commit and
	 * rollback, as in SingleFilteredQueue.
	 */
	private final ThreadLocal<Boolean> interrupted = new ThreadLocal<Boolean>() { @Override public Boolean initialValue() { return Boolean.FALSE; } };


	public MultiFilteredQueue(Accessor<T> accessor) {
		this.accessor = accessor;
	}

	public void addQueueFilter(TableQuery<T> query) {
		SingleFilteredQueue<T> single = new SingleFilteredQueue<T>(query, accessor);
		// putIfAbsent makes the duplicate check atomic; on a clash the existing filter stays and
		// the new one is discarded.
		SingleFilteredQueue<T> prev = filters.putIfAbsent(query.getId(), single);
		if(prev!=null) throw new IllegalArgumentException("Query already added." + query.toString());
	}

	public void removeQueueFilter(TableQuery<T> query) {
		// Removing an unregistered id does nothing.
		filters.remove(query.getId());
	}
	@Override
	public void write(T t) {
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			sfq.write(t);
		}
	}

	@Override
	public void write(T t, TableQuery<T> query) {
		SingleFilteredQueue<T> sfq = filters.get(query.getId());
		// Unlike getNext, an unregistered query is silently ignored here.
		if(sfq==null) {
			return;
		}
		sfq.write(t);
	}

	@Override
	public void take(T t) {
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			sfq.take(t);
		}
	}

	@Override
	public T getNext(TableQuery<T> query) {
		SingleFilteredQueue<T> sfq = filters.get(query.getId());
		if(sfq==null) {
			throw new IllegalArgumentException("Query not registered");
		}
		T ret = sfq.getNext();
		// The flag is only set here and never cleared, so it stays true until this thread commits
		// or rolls back.
		if(sfq.isInterrupted()) {
			interrupted.set(true);
		}
		return ret;
	}

	@Override
	public T getNext(TableQuery<T> query, long timeoutMs) {
		SingleFilteredQueue<T> sfq = filters.get(query.getId());
		if(sfq==null) {
			throw new IllegalArgumentException("Query not registered");
		}
		T ret = sfq.getNext(timeoutMs);
		if(sfq.isInterrupted()) {
			interrupted.set(true);
		}
		return ret;
	}

	@Override
	public void commit() {
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			sfq.commit();
		}
		// remove resets this thread's value, so the next get returns the initial false.
		interrupted.remove();
	}

	@Override
	public void rollback() {
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			sfq.rollback();
		}
		interrupted.remove();
	}

	public List<TableQuery<T>> getRegisteredQueries() {
		// A fresh list in the map's iteration order, not registration order.
		LinkedList<TableQuery<T>> values = new LinkedList<TableQuery<T>>();
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			values.add(sfq.getQuery());
		}
		return values;
	}

	public int size(TableQuery<T> query) {
		SingleFilteredQueue<T> sfq = filters.get(query.getId());
		if(sfq==null) {
			throw new IllegalArgumentException("Query not registered");
		}
		return sfq.size();
	}

	@Override
	public boolean isInterrupted() {
		return interrupted.get();
	}

	public boolean match(T t) {
		// True if any filter accepts t; false when no filters are registered.
		for(SingleFilteredQueue<T> sfq : filters.values()) {
			if(sfq.match(t)) return true;
		}
		return false;
	}

}
