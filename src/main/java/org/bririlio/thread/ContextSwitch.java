/*
 * Builds a dynamic proxy for an interface whose calls run on the wrapped object in a worker thread
 * picked by the current ContextId. Each distinct id gets its own worker, started on first use and
 * kept in a map, so calls under one id run on that id's thread. Caller and worker take turns
 * through wait and notify on the worker's lock. changeContext redirects later calls to another
 * worker, and shutdown ends every worker and then the thread factory.
 */
package org.bririlio.thread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ContextSwitch <T extends I,I>implements Contextual, InvocationHandler{
	ContextId contextId;
	BririLioThreadFactory threadFactory;
	final T original;
	final I proxyInstance;
	final Map<ContextId,ThreadInvoker> threads=new HashMap<ContextId, ThreadInvoker>();
	boolean started=true;
	public ContextSwitch(T original,Class<I> interf) {
		this.original=original;
		threadFactory=new BririLioThreadFactory("proxy-"+original.getClass().getSimpleName());
		proxyInstance=(I) Proxy.newProxyInstance(interf.getClassLoader(), new Class<?>[]{interf}, this);
		contextId=new ContextId();
	}
	public I proxy() {
		return proxyInstance;
	}
	public void shutdown(){
		started=false;
		for(ThreadInvoker invoker:threads.values()){
			invoker.terminate();
		}
		try {
			threadFactory.shutdown();
		} catch (Exception e) {
			System.err.println("Can not shut down thread factory.");
		}
	}
	class ThreadInvoker implements Runnable{
		final Object lock=new Object();
		Method method;
		Object[] args;
		Object returnValue;
		Throwable throwable;
		boolean terminateRequest=false;
		Thread thread;
		/**
		 * Fields are set before taking the lock so the worker sees them once woken; wait releases
		 * the lock, the worker runs the method, and its next notify at the loop top returns
		 * control here.
		 */
		public Object invoke(Method method, Object[] args) throws Throwable {
			this.method=method;
			this.args=args;
			returnValue=null;
			throwable=null;
			synchronized(lock){
				lock.notify();
	    		lock.wait();
			}
			if(throwable!=null)
				throw throwable;

			return returnValue;
		}
		/**
		 * Wakes the worker, which sees terminateRequest and returns. Clearing the shared started
		 * flag also stops other workers at their next loop check.
		 */
		public void terminate(){
			terminateRequest=true;
			started=false;
			synchronized(lock){
				lock.notify();
			}
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		public void run() {

			while(started){
				try {
					synchronized(lock){
						lock.notify();
			    		lock.wait();
			    		if(terminateRequest){
			    			// Here terminate signal exit by return.
			    			return ;
			    		}
			    		// Runs while holding the lock, so the caller stays blocked until the next
			    		// notify. A thrown exception, which reflection wraps as
			    		// InvocationTargetException, is stored, rethrown by invoke, and unwrapped
			    		// to its cause by the proxy's invoke.
			    		returnValue=method.invoke(original, args);
					}
				} catch (Throwable e) {
					throwable=e;
				}
			}
		}

	}
	@Override
	public void changeContext(ContextId contextId) {
		this.contextId=contextId;

	}
	@Override
	public ContextId getContextId() {
		return this.contextId;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		ThreadInvoker invoker=threads.get(contextId);
		if(invoker==null){
			invoker=new ThreadInvoker();
			threads.put(contextId, invoker);
    		Thread thread=threadFactory.newThread(invoker);
    		invoker.thread=thread;
			// Holding the lock before start keeps the worker from running its first notify until
			// this thread waits, so the first call is handed over only once the worker is waiting.
			synchronized(invoker.lock){
		    	thread.start();
		    	invoker.lock.wait();
			}
		}
		try {
			return invoker.invoke(method, args);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

}
