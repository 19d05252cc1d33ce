/*
 * Wraps one message with the interest it matched, fixing the message's primary key and a creation
 * time at construction. Thread id, query, handler and the perform-take and merge flags are looked
 * up on the interest each time they are asked for. handleTake passes the message to the interest's
 * handler.
 */
package org.bririlio.event;

import java.math.BigInteger;

import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;

public class TakeTask<T, M> {
	private final TakeInterest<T,M> takeInterest;
	private final M message;
	private final Object messageId;
	private final long createdTime;
	/**
	 * Stays null until setAssignedTime is called.
	 */
	private Long assignedTime;
	private BigInteger sequenceNumber;


	TakeTask(TakeInterest<T,M> takeInterest, M message, BigInteger sequenceNumber) {
		this.takeInterest = takeInterest;
		this.message = message;
		// The key is read once here, whereas getThreadId reads the thread id from the message on
		// every call.
		this.messageId = takeInterest.getAccessor().getPrimaryKeyGetSetPair().get(message);
		this.createdTime = System.currentTimeMillis();
		this.sequenceNumber = sequenceNumber;
	}
	
	public Long getAssignedTime() {
		return assignedTime;
	}

	void setAssignedTime(Long assignedTime) {
		this.assignedTime = assignedTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public BigInteger getSequenceNumber() {
		return sequenceNumber;
	}

	void handleTake() {
		takeInterest.getHandler().handleTake(message);
	}

	public TableQuery<M> getQuery() {
		return takeInterest.getQuery(); 
	}

	public M getMessage() {
		return message;
	}
	
	public Object getMessageId() {
		return messageId;
	}

	@SuppressWarnings("unchecked")
	boolean matchByIdOf(M in) {
		Object idIn = getAccessor().getPrimaryKeyGetSetPair().get(in);
		
		// HASHED keys match by equals and SORTED keys by compareTo returning 0; any other index
		// type gives false.
		switch (getAccessor().getPrimaryKeyGetSetPair().getIndexType()){
		case HASHED:
			if (idIn.equals(getMessageId())){
				return true;
			}
			break;
		case SORTED:
			if (((Comparable<Object>) idIn).compareTo(getMessageId()) == 0){
				return true;
			}
			break;
		default:
			break;
		}
		
		return false;
	}

	public T getThreadId() {
		return takeInterest.getThreadId(message);
	}
	
	public boolean isPerformTake(){
		return takeInterest.isPerformTake();
	}
	
	public boolean isMergeMessages(){
		return takeInterest.isMergeMessages();
	}

	public Accessor<M> getAccessor() {
		return takeInterest.getAccessor();
	}

}
