/*
 * Creates threads named after a group plus a rising counter, registers each one by name, and on
 * shutdown interrupts and waits for every registered thread before forgetting them all.
 */
package org.bririlio.thread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named group-N and keeps track of them so they can be shut down together.
 */
public class BririLioThreadFactory implements ThreadFactory {
	final String group;
	final AtomicInteger current;
	final ConcurrentHashMap<String,Thread> threads=new ConcurrentHashMap<>();
	public BririLioThreadFactory(String group) {
		this.group=group;
		this.current=new AtomicInteger();
	}
	public void shutdown() throws InterruptedException {
		for(Thread t:threads.values()){
			t.interrupt();
			// Waits at most ten seconds per thread, so shutdown can return while a thread that
			// ignores interrupts is still running.
			t.join(10000);
		}
		threads.clear();
	}
	@Override
	public Thread newThread(Runnable r) {
		String threadName=group+"-"+current.incrementAndGet();
		Thread ret=new Thread(r,threadName);
		threads.put(threadName, ret);
		return ret;
	}
	/**
	 * Counts every thread ever created, not live ones; shutdown does not reset it.
	 */
	public int size() {
		return current.get();
	}
}
