package org.bririlio.event;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.space.BririLio;
import org.bririlio.table.AtomicBigInteger;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.thread.BririLioThreadFactory;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;

/**
 * Event processor based on performTake model with custom List
 */
class TakeScheduler<T> extends Thread  {
	
	private final BririLio space;
	
	private static final MicroLogger log = new MicroLogger(TakeScheduler.class);
	
	private static final int DEFAULT_THREAD_POOL_SIZE = 32;

	private ThreadLocal<T> currentThreadId = new ThreadLocal<T>();
	
	private final IncomingQueue<T> incomingQueue = new IncomingQueue<T>(); 
	private final MergeMap<T> mergeMap = new MergeMap<T>();
	private final Map<T,TakeTask<T,?>> assignedMap = new HashMap<T,TakeTask<T,?>>(512,0.6f);
	private final Set<T> lockedThreads = new HashSet<T>(512,0.6f);

	private final Object assignLock = new Object();
	
	private final ExecutorService executorService;
	
	private final int threadPoolSize;
	
	private final AccessorCache accessorCache;
	
	boolean started = false;
	
	private static AtomicInteger instance = new AtomicInteger();
	
	private static AtomicBigInteger sequenceCounter = new AtomicBigInteger(BigInteger.ZERO);
	
	private final BririLioThreadFactory threadFactory;
	
	CountDownLatch countDownLatch;
	
	private boolean suspendProcessing = false;
	
	public  TakeScheduler(BririLio space, int threadPoolSize){
		this(space,threadPoolSize,"takescheduler-"+instance.incrementAndGet());
	}
	

	private  TakeScheduler(BririLio space, int threadPoolSize, String name){
		super(name+"-assigner");
		this.space=space;
		
		this.threadPoolSize = threadPoolSize;
		
		this.threadFactory = new BririLioThreadFactory(name+"-task");
		
		this.executorService=Executors.newFixedThreadPool(threadPoolSize,threadFactory);
		
		this.accessorCache = new AccessorCache(space.getAccessorGenerator());
	}
	
	public  TakeScheduler(BririLio space){
		this(space,DEFAULT_THREAD_POOL_SIZE);
	}
	

	public T getCurrentThreadId(){
		return currentThreadId.get();
	}
	
	/**
	 * Main entry point. It schedules the message represented by the
	 * takeInterest and message. This message will be notified to the 
	 * correctly registered handler under its threadid
	 * 
	 * Two or more messages represented by the takeInterest and message
	 * will be merged together before notification if merge flag is
	 * enabled.
	 */
	public<M> boolean schedule(TakeInterest<T,M> ti, M message){
		// The counter is static, so sequence numbers are ordered across all scheduler instances.
		// Being BigInteger, it cannot wrap.
		TakeTask<T,M> task = new TakeTask<T,M>(ti,message,sequenceCounter.incrementAndGet());
		
		if (task.getThreadId() == null){
			log.error("Message does not have ThreadId. It will be discarded $*",null, message);
			return false;
		}
		synchronized (assignLock) {
			// Only the first task for a message id goes on the queue. Later mergeable ones replace
			// it in mergeMap, so the assigner hands out the newest message under that id.
			TakeTask<T,?> oldTask = mergeMap.get(task);
			if (oldTask != null){
				if (!oldTask.getThreadId().equals(task.getThreadId())){
					log.error("Different ThreadId $* != $* Same Message ID $*.", null, oldTask.getThreadId(), task.getThreadId(), task.getMessageId());
					return false;
				}

				if (!task.isMergeMessages()){
					log.error("Same Message ID $* for Not Mergable Tasks.", null,  task.getMessageId());
					return false;
				}
			}
			mergeMap.put(task);
			if (oldTask == null){
				//this is the first task, so must register it on the queue for processing in time
				incomingQueue.add(task);
			} else if (incomingQueue.getHeadSize() == 0){
				//the list for this key is empty. this is internal error, but try to recover by adding the task to queue.
				log.error("Recovering from internal error. oldTask=$* newTask=$*", null, oldTask.getMessage(),task.getMessage());
				incomingQueue.add(task);				
			}
			// This wakes the assigner, which waits on assignLock in run().
			assignLock.notifyAll();
		}
		return true;
	}
	
	@Override
	public void start() {
		if (started){
			throw new IllegalOperationException("Service already started");
		}
		// The latch exists before the thread starts, so shutdown() can always await it. A second
		// start throws.
		countDownLatch = new CountDownLatch(1);
		started = true;
		super.start();
	}
	
	/**
	 * Shuts down the processing system without waiting for pending tasks
	 */
	@Deprecated
	public void forceShutdown(){
		if (started){
			log.info("Shutting down executor service.");
			executorService.shutdown();
			
		}
		synchronized (assignLock) {
			started = false;
		}
		interrupt();
		// attempt to do a clean shutdown
		try {
			boolean finished = executorService.awaitTermination(10, TimeUnit.SECONDS);
			
			if (finished){
				threadFactory.shutdown();
			} else {
				log.error("Can not do clean thread shutdown.",null);
			}
		} catch (Exception e) {
			log.error("Can not do clean thread shutdown.",e);
		}
	}
	
	/**
	 * Suspends messaging for this scheduler, waiting 
	 * a finite amount of time for all active computing
	 * tasks being performed to finish.
	 */
	public void suspendMessaging(long timeoutMillisecs){
		synchronized (assignLock){
			suspendProcessing = true;
		}
	
		try {
			List<TakeTask<T,?>> assignedTasks = getAssignedTasks();
			long start = System.currentTimeMillis();
			long remainingTime = timeoutMillisecs;
			while(remainingTime > 0){
				synchronized(assignLock){
					assignedTasks=new LinkedList<TakeTask<T,?>>();
					assignedTasks.addAll(assignedMap.values());
					if (assignedTasks.size() == 0){
						return;
					} else if (assignedTasks.size() == 1){
						// special case. If the caller is running a takeQueue and
						// we call suspendMessaging asynchronously he can consider
						// his task is the one in charge of waiting for this suspend
						// to finish. So we will avoid waiting for ourselves.
						TakeTask<T,?> task = assignedTasks.get(0);
						if (getCurrentThreadId() != null && task.getThreadId().equals(getCurrentThreadId())){
							return;
						}
					}
					assignLock.wait(remainingTime);
					long now = System.currentTimeMillis();
					
					// If the clock moves backwards, the wait restarts from now instead of giving a
					// negative elapsed time.
					if (now < start) {
						start = now;
					}
					if (now - start < timeoutMillisecs){
						remainingTime = timeoutMillisecs - (now - start);
					} else {
						break;
					}
				}
			}
			if (assignedTasks.size()==0){
				return;
			}

			if (assignedTasks.size() == 1){
				// special case. If the caller is running a takeQueue and
				// we call suspendMessaging asynchronously he can consider
				// his task is the one in charge of waiting for this suspend
				// to finish. So we will avoid waiting for ourselves.
				TakeTask<T,?> task = assignedTasks.get(0);
				if (getCurrentThreadId() != null && task.getThreadId().equals(getCurrentThreadId())){
					return;
				}
			}
			
			log.error("suspendProcessing giving up after $* milliseconds for $* tasks to finish.", null, timeoutMillisecs, assignedTasks.size());
			int taskCount = 0;
			for (TakeTask<T, ?> task : assignedTasks) {
				log.warn("task[$*] message=[$*]",null, taskCount++, task.getMessage());
			}	
		} catch (RuntimeException re){
			unsuspendMessaging();
			log.warn("suspendProcessing error.",re);
			throw re;
		}catch (Throwable t){
			unsuspendMessaging();
			log.warn("suspendProcessing error.",t);
			if (t instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Wakes up a suspended event processing operation
	 */
	public void unsuspendMessaging(){
		synchronized (assignLock){
			suspendProcessing = false;
			assignLock.notifyAll();
		}	
	}
	
	/**
	 * Shuts down the processing system, waiting for pending
	 * tasks to finish.
	 */
	public void shutdown(){
		if (!started){
			return;
		}
		synchronized (assignLock) {
			started = false;
		}
		interrupt();
		// wait for myself to stop
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			// we tried
		}
		log.info("Shutting down executor service.");
		List<TakeTask<T,?>> assignedTasks = getAssignedTasks();
		while (assignedTasks.size() != 0){
			log.warn("Waiting for $* tasks to finish.",null, assignedTasks.size());
			int taskCount = 0;
			for (TakeTask<T, ?> task : assignedTasks) {
				log.warn("task[$*] message=[$*]",null, taskCount++, task.getMessage());
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			assignedTasks = getAssignedTasks();
		}
		executorService.shutdown();
		// attempt to do a clean shutdown
		try {
			boolean finished = executorService.awaitTermination(10, TimeUnit.SECONDS);
			
			if (finished){
				threadFactory.shutdown();
			} else {
				log.error("Can not do clean thread shutdown.",null);
			}
		} catch (Exception e) {
			log.error("Can not do clean thread shutdown.",e);
		}
	}
		
	@Override
	public void run(){
		started = true;
		// Every state change that may free work calls notifyAll on assignLock: schedule,
		// taskCompleted, unlockThread and unsuspendMessaging. An interrupt ends the loop.
		while (started){
			try {
				synchronized (assignLock) { 
					assignTasks();
					if (!isInterrupted()){
						assignLock.wait();
					} else {
						break;
					}
				}
			} catch (InterruptedException e) {
				break;
			} 
		}
		started = false;
		synchronized (assignLock) {
			incomingQueue.clear();
			mergeMap.clear();
			lockedThreads.clear();
		}
		// This releases shutdown(), which is blocked on the latch.
		countDownLatch.countDown();
	}
	
	/**
	 * Should be called by the task worker when the task
	 * is completed.
	 */
	public void taskCompleted(TakeTask<T,?> task){
		synchronized (assignLock) {
			assignedMap.remove(task.getThreadId());
			assignLock.notifyAll();
		}
	}
	
	@SuppressWarnings("unchecked")
	public <M> void removeUnassignedTasksByIdOf(List<M> messages ){
		if (messages.size() == 0){
			return;
		}
		M first = messages.get(0);
		Accessor<M> accessor = (Accessor<M>) accessorCache.get(first.getClass());	
		
		GetSetPair<M> getId = accessor.getPrimaryKeyGetSetPair();
		GetSetPair<M> getThreadId = accessor.getThreadIdGetSetPair();
		synchronized (assignLock) {			
			for (M m : messages) {
				if (getThreadId.get(m) == null) {
					log.error("removeUnassignedTasksByIdOf with null ThreadId $*", null, m);
					continue;
				}
				Object id = getId.get(m);
				TakeTask<T,?> old = mergeMap.get(m.getClass(),id);
				if (old == null){
					continue;
				}

				// This removes the entry only if it belongs to the same thread id.
				if (!getThreadId.get(m).equals(old.getThreadId())){
					log.error("removeUnassignedTasksByIdOf with different ThreadId $*", null, m);
					continue;
				}
				
				mergeMap.remove(m.getClass(),id);
			}
		}
		
	}
	
	public int getAssignedSize(){
		synchronized (assignLock) {
			return assignedMap.size();
		}
	}
	
	public int getUnassignedSize(){
		synchronized (assignLock) {
			return mergeMap.size();
		}
	}
	
	/**
	 * Returns a snapshot copied under the lock, so callers may iterate it without holding
	 * assignLock.
	 */
	public List<TakeTask<T,?>> getAssignedTasks(){
		LinkedList<TakeTask<T,?>> ret = new LinkedList<TakeTask<T,?>>();
		synchronized (assignLock) {
			ret.addAll(assignedMap.values());
		}
		return ret;
	}
			
	public Set<T> getLockedThreads(){
		Set<T> ret = new HashSet<T>();
		synchronized (assignLock) {
			ret.addAll(lockedThreads);
		}
		return ret;
	}
	
	public void lockThread(T thread){
		// No notify is needed here because locking only withholds work.
		synchronized(assignLock){
			lockedThreads.add(thread);
		}
	}
	
	public void unlockThread(T thread){
		synchronized(assignLock){
			lockedThreads.remove(thread);
			// This notifies so that tasks held back for this thread id get assigned.
			assignLock.notifyAll();
		}
	}
	
	public List<TakeTask<T,?>> getUnassignedTasks(){
		LinkedList<TakeTask<T,?>> ret = new LinkedList<TakeTask<T,?>>();
		
		synchronized (assignLock) {
			for (TakeTask<T,?> origin : incomingQueue){
				ret.addAll(incomingQueue.getList(origin));
			}
		}
		return ret;
	}
	
	public List<TakeTask<T,?>> getUnassignedTasksForThread(T threadId){
		LinkedList<TakeTask<T,?>> ret = new LinkedList<TakeTask<T,?>>();
		
		if (threadId == null){
			return ret;
		}
		
		synchronized (assignLock) {
			List<TakeTask<T,?>> hl = incomingQueue.getTasksByThread(threadId);
			if (hl!=null){
				ret.addAll(hl);
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs under assignLock. A thread id gets at most one task in flight, so tasks for the same
	 * thread id run one at a time in queue order. Locked thread ids are skipped, and nothing is
	 * assigned while suspended or once all threadPoolSize slots are taken.
	 */
	private void assignTasks(){
		if (suspendProcessing){
			return;
		}
		Iterator<TakeTask<T,?>> it = incomingQueue.iterator();
		
		LinkedList<TakeTask<T,?>> removedList = new LinkedList<TakeTask<T,?>>();
		while (it.hasNext() && assignedMap.size() < threadPoolSize) {			
			TakeTask<T,?> origin = it.next();
			if (assignedMap.containsKey(origin.getThreadId()) || lockedThreads.contains(origin.getThreadId())){
				continue;
			}
			removedList.add(origin);
			TakeTask<T,?> next = incomingQueue.removeNext(origin);
			//be careful with the next==null, it means there are no more items in the incoming queue
			if (next == null){
				// internal error. It should not happen ever...
				throw new InternalError("incomingList next is null");
			}
			// The queue can hold entries whose merge entry is already gone, for example after
			// removeUnassignedTasksByIdOf. Those are dropped here until a live task is found or
			// the origin's list runs out.
			TakeTask<T,?> task = mergeMap.remove(next);
			while (task == null){
				next = incomingQueue.removeNext(origin);
				if (next == null){
					break;
				}
				task = mergeMap.remove(next);
			}
			if (task != null){
				task.setAssignedTime(System.currentTimeMillis());
				assignedMap.put(task.getThreadId(), task);
				TakeTaskExecutor executor = new TakeTaskExecutor(task);
				executorService.submit(executor);
			}
			
		}
		// Origins served in this pass are recalculated only after the iteration has finished.
		for (TakeTask<T,?> origin : removedList) {
			incomingQueue.recalculate(origin);
		}
	}
				
	class TakeTaskExecutor implements Runnable {
		
		TakeTask<T,?> takeTask;
		
		public TakeTaskExecutor(TakeTask<T,?> takeTask){
			this.takeTask = takeTask;
		}
		
		@Override
		public void run() {
			Object takeRecord = null;
			try{
				// Handler code and suspendMessaging use this to tell which thread id the current
				// pool thread serves.
				currentThreadId.set(takeTask.getThreadId());
				if (takeTask.isPerformTake()){
					// If the record is already gone, the handler is not called and nothing is
					// committed.
					takeRecord = space.takeByIdOf(takeTask.getMessage());	
					if (takeRecord != null){
						takeTask.handleTake();
						space.commit();
					}
				} else {
					takeTask.handleTake();
					space.commit();
				}
			} catch (Throwable e){
				log.error("Message processor client error. Message = $0, Template = $1, Will be removed=$2", e, takeTask.getMessage(), takeTask.getQuery(), takeTask.isPerformTake()); 
				try {
					// After a handler failure, the partial work is rolled back and the record is
					// taken again. A failing message is therefore still removed, not retried.
					if (takeTask.isPerformTake()){
						space.rollback();
						space.takeByIdOf(takeTask.getMessage());
					}
					space.commit();
				} catch (Throwable e2){
					log.error("Message processor remove error1. Message = $0, Template = $1, Will be removed=$2", e2, takeTask.getMessage(), takeTask.getQuery(), takeTask.isPerformTake());
				}
			}
			// This runs on both the success and failure paths, so the thread id is always
			// released.
			currentThreadId.set(null);
			taskCompleted(takeTask);
		}		
	}

}
