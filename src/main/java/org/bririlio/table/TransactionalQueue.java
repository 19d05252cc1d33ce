package org.bririlio.table;

import org.bririlio.table.query.TableQuery;
import org.bririlio.transaction.Transactional;

/**
 * Queue that also takes part in transactions. The getNext variants pick elements matching
 * matchQuery.
 */
public interface TransactionalQueue<T> extends Transactional {

	public void write(T e);

	public void write(T e, TableQuery<T> matchQuery);

	/**
	 * If the user is reconstructing an object, then use 
	 * this method to indicate that it shouldn't be picked up by getNext etc
	 */
	public void take(T e);

	public T getNext(TableQuery<T> matchQuery);

	public T getNext(TableQuery<T> matchQuery, long timeoutMs);

	public boolean isInterrupted();

}
