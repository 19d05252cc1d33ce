/*
 * An immutable, serializable identifier whose text starts with the id of the creating thread,
 * optionally followed by a dot and a number or string. extend joins two ids with a dot without
 * adding a thread id, and equality and hashing use only that text.
 */
package org.bririlio.thread;

import java.io.Serializable;

public final class ContextId implements Serializable{
	private static final long serialVersionUID = 4136356825074105484L;
	final String delegate;
	public ContextId(){
		delegate=""+Thread.currentThread().getId();
	}
	public ContextId(int id){
		delegate=Thread.currentThread().getId()+"."+id;
	}
	public ContextId(String value){
		delegate=Thread.currentThread().getId()+"."+value;
	}
	private ContextId(String value,boolean skipThreadId){
		if(skipThreadId){
			delegate=value;
		}else{
			delegate=Thread.currentThread().getId()+"."+value;
		}
	}
	/**
	 * For example, ids "12.3" and "15" extend to "12.3.15".
	 */
	public ContextId extend(ContextId contextId) {
		return new ContextId(delegate+"."+contextId.delegate,true);
	}
	public boolean equals(Object o) {
		if(! (o instanceof ContextId)){
			return false;
		}
		ContextId anotherContextId=(ContextId)o;
		return delegate.equals(anotherContextId.delegate);

	}
	public int hashCode() {
		return delegate.hashCode();
	}
	public String toString() {
		return delegate;
	}

}
