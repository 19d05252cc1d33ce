package org.bririlio.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.bririlio.exception.BackupSpaceException;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.space.BririLio;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;
import org.bririlio.table.query.TemplateQuery;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;

/**
 * A wrapper for message taking based on threadId. Example: User signs in User
 * signs out. This class will make sure that sign in and signout will not occur
 * in parallel. Multiple users will still be processed in parallel. Multiple
 * states (registers) can share the same threadId type in their tables.
 * <p>
 * ThreadId is expected to override equals and hashcode, one variable is sugested.
 */
public class TakeManager<T> {
    final BririLio space;
    final TakeScheduler<T> messageProcessor;
    /**
     * Pollers loop while this is true. start sets it before starting them, and shutdown clears it
     * before interrupting them.
     */
    boolean started = false;
    private static final MicroLogger log = new MicroLogger(TakeManager.class);

    final ArrayList<TakeInterest<T, ?>> interests = 
            new ArrayList<TakeInterest<T, ?>>();
    final ArrayList<InterestPoller<?>> interestsThreads = 
            new ArrayList<InterestPoller<?>>();

    /**
     * Counted down by each InterestPoller on exit; shutdown waits on it
     */
    CountDownLatch countDownLatch;

    final AccessorCache accessorCache;
    final Class<T> threadIdType;

    /**
     * Shared across all managers. It only serves to make poller thread names distinct, e.g.
     * "takemanager-2-poller-3".
     */
    private static AtomicInteger instance = new AtomicInteger();
    private final int thisInstance;

    public TakeManager(BririLio space, Class<T> threadIdType, int threadPoolSize){
        this.space = space;
        this.threadIdType = threadIdType;
        this.accessorCache = new AccessorCache(space.getAccessorGenerator());
        this.messageProcessor = new TakeScheduler<T>( space, threadPoolSize );
        this.thisInstance = instance.incrementAndGet();
    }

    public TakeManager(BririLio space, Class<T> threadIdType) {
        this.space = space;
        this.threadIdType = threadIdType;
        this.accessorCache = new AccessorCache(space.getAccessorGenerator());
        this.messageProcessor = new TakeScheduler<T>( space );
        this.thisInstance = instance.incrementAndGet();
    }

    /**
     * If called from within a TakeHandler, return the threadId of the message being
     * processed.
     * @return current threadId on the thread, null if none or not in the handler
     */
    public T getCurrentThreadId() {
        return messageProcessor.getCurrentThreadId();
    }

    /**
     * Register a state for processing calling TakeHandler
     * 
     * @param <M> Message Type
     * @param handler User Functionality to handle the User Message
     * @param templ template of the messages to take
     * @throws IllegalOperationException if the service is already started
     * @throws java.lang.IllegalArgumentException if ThreadId notation is missing or its type doesn't match
     */
    synchronized public <M> void register(TakeHandler<M> handler, M templ) {
        register( handler, new TemplateQuery<M>(templ) );
    }

    /**
     * Invoked when registering a new message type and subscriber query
     * 
     * @param <M> Message Type
     * @param handler User Functionality to handle the User Message
     * @param query Query to perform on the space
     * @throws IllegalOperationException if the service is already started
     * @throws java.lang.IllegalArgumentException if ThreadId type doesn't match the defined one
     * @throws java.lang.IllegalArgumentException if ThreadId notation is not present in a table
     */
    synchronized public <M> void register(TakeHandler<M> handler, TableQuery<M> query) {
        // Registration is allowed only before start, because start sizes the latch from the poller
        // list and starts each poller once.
        if (this.started == true) {
            throw new IllegalOperationException("Service already started");
        }

        Accessor<M> accessor = this.accessorCache.get(query.getTableClass());

        if (accessor.getThreadIdGetSetPair() == null) {
            throw new IllegalArgumentException("ThreadId notation is not found in " + query.getTableClass().getName());
        }

        // The types are compared with !=, so only the identical Class passes. A subtype, or a
        // primitive such as int where Integer is expected, is rejected.
        if (threadIdType != accessor.getThreadIdGetSetPair().getReturnType()) {
            log.error("$* ThreadId type is expected in $*, got $*", 
                    null, threadIdType, query.getTableClass(), 
                    accessor.getThreadIdGetSetPair().getReturnType());
            throw new IllegalArgumentException("ThreadId type mismatch in " + query.getTableClass().getName());
        }

        TakeInterest<T, M> ti = new TakeInterest<T, M>(accessor, query, handler);
        interests.add(ti);

        // Thread indexes start at 1 and follow registration order.
        interestsThreads.add(new InterestPoller<M>(ti, interestsThreads.size() + 1));

        // The space queue is registered last, so a registration rejected by the checks above
        // leaves nothing registered.
        space.registerMessageQueue( query );
    }

    /** Start the service */
    public void start() {
        if (this.started == true) {
            throw new IllegalOperationException("Service already started");
        }

        // The latch holds one count per poller and is created before any poller runs, so every
        // countDown has a target. With no registrations, shutdown's await returns at once.
        countDownLatch = new CountDownLatch( interestsThreads.size() );

        // The scheduler starts before the pollers, so the first scheduled message has a running
        // scheduler.
        this.messageProcessor.start();

        // This must be set before the pollers start, or their loop condition would be false and
        // they would exit at once. Pollers are Thread objects, which can be started only once.
        this.started = true;
        // start InterestPollers
        for( InterestPoller<?> ip : interestsThreads ) {
            ip.start();
        }
    }

    /**
     * Invoking this method will immediately stop the service.
     * Processing of the messages will probably continue, but new messages
     * will SURELY not be processed
     */
    @Deprecated 
    public void forceShutdown() {
        if( this.started == false ) {return;}
        
        this.started = false;
        this.messageProcessor.forceShutdown();
        
        // The interrupt wakes pollers that are blocked in getNextMessage so they can see started
        // == false.
        for( Thread ip : interestsThreads ) {
            ip.interrupt();
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.warn("Issue Here", e);
        }
    }

    /** Orderly exit: shuts down the scheduler, interrupts the
     * pollers and waits for them to exit
     */
    public void shutdown() {

        if( this.started == false ) {return;}

        this.started = false;
        // The scheduler stops first, then the pollers are interrupted. await returns only after
        // every poller has unregistered its queue. If the calling thread is interrupted, it logs
        // and stops waiting.
        this.messageProcessor.shutdown();
        
        for( Thread ip : interestsThreads ) {
            ip.interrupt();
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.warn("Issue Here", e);
        }
    }

    /**
     * removes all elements in the unprocessed set of tasks
     * with the same ThreadId
     * @param messages List of the messages to remove 
     */
    public <M> void removeUnassignedTasksByIdOf(List<M> messages) {
        messageProcessor.removeUnassignedTasksByIdOf(messages);
    }

    /**
     * @return number of tasks being processed
     */
    public int getAssignedSize() {
        return messageProcessor.getAssignedSize();
    }

    /**
     * @return number of tasks waiting to be processed
     */
    public int getUnassignedSize() {
        return messageProcessor.getUnassignedSize();
    }

    /**
     * A snapshot of the current state: busy pollers, unassigned tasks
     * and assigned tasks
     * @return true if the TakeManager has finished processing messages by looking at several queues
     */
    public boolean isProcessingFinished() {
        // The three counts are read at different moments and can change in between, so a true
        // result holds only for that instant.
        return (getBusyTakeCount() == 0) &&
                (getUnassignedSize() == 0) &&
                (getAssignedSize() == 0);
    }

    /**
     * @return number of messages queued for the live pollers plus the number
     * of pollers that are in progress of taking, inspecting a message and scheduling it
     */
    public int getBusyTakeCount() {
        // A poller in WAITING or TIMED_WAITING counts as idle, being blocked on a take. Any other
        // live state counts as one busy take. Example: one running poller with 3 queued messages
        // plus one waiting poller with 0 gives 4. Dead pollers count nothing.
        int count = 0;
        for (InterestPoller<?> ip : interestsThreads) {
            if (ip.isAlive() == false) {
                continue;
            }
            count += ip.getMessageQueueSize();
            if (ip.getState() == Thread.State.TIMED_WAITING) {
                continue;
            }
            if (ip.getState() == Thread.State.WAITING) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * List of messages, wrapped in tasks, that are being executed by user 
     * handlers
     * @return list of the messages currently being processed
     */
    public List<TakeTask<T, ?>> getAssignedTasks() {
        return messageProcessor.getAssignedTasks();
    }

    /**
     * 
     * @param threadId ThreadID to return the list
     * @return List of tasks for the threadId that are waiting
     *         to be executed
     */
    public List<TakeTask<T, ?>> getUnassignedTasksForThread(T threadId) {
        return messageProcessor.getUnassignedTasksForThread(threadId);
    }

    /**
     * List of messages, wrapped in tasks, that are NOT being executed by user 
     * handlers but are enqueued here.
     * @return List of unprocessed tasks in the queue, for all threadIds
     */
    public List<TakeTask<T, ?>> getUnassignedTasks() {
        return messageProcessor.getUnassignedTasks();
    }

    public Set<T> getLockedThreads() {
        return messageProcessor.getLockedThreads();
    }

    /**
     * Does not dispatch any new tasks with the same threadId
     * @param thread threadId to lock
     */
    public void lockThread(T thread) {
        messageProcessor.lockThread(thread);
    }

    /**
     * Resume processing tasks with threadId
     * @param thread threadId to unlock
     */
    public void unlockThread(T thread) {
        messageProcessor.unlockThread(thread);
    }

    public void suspendMessaging(long timeoutMilliseconds) {
        messageProcessor.suspendMessaging(timeoutMilliseconds);
    }
    
    @SuppressWarnings("deprecation")
    public void unsuspendMessaging() {
        messageProcessor.unsuspendMessaging();
    }

    /**
     * A thread listening to message queue and scheduling the message for
     * execution
     */
    class InterestPoller<M> extends Thread {

        TakeInterest<T, M> interest;

        public InterestPoller(TakeInterest<T, M> interest, int threadIndex) {
            super("takemanager-" + TakeManager.this.thisInstance + "-poller-" + threadIndex);
            this.interest = interest;
        }

        public int getMessageQueueSize() {
            return space.getMessageQueueSize( interest.getQuery() );
        }

        public TakeInterest<T, M> getInterest() {
            return interest;
        }

        public String getQueryId() {
            return interest.getQuery().getId();
        }

        @Override
        public void run() {

            // The flag is re-checked on each pass, so shutdown takes effect after the current
            // message is handled.
            while (TakeManager.this.started) {
                try {
                    M message = null;
                    if (space.isInterrupted()) {
                        log.info("Interruped before take: $*", interest.getQuery());
                        break;
                    }
                    try {
                        // The timeout is effectively unbounded, so ending the wait relies on the
                        // interrupt from shutdown or on a message arriving.
                        message = space.getNextMessage( interest.getQuery(), Long.MAX_VALUE );
                    } catch (BackupSpaceException ex) {
                        log.warn("BackupSpaceException: $*", ex, interest.getQuery());
                        // The take is retried at once as long as started stays true.
                        continue;
                    }

                    // A message taken before this check is not scheduled.
                    if (space.isInterrupted()) {
                        log.info("Interruped after take: $*", interest.getQuery());
                        break;
                    }

                    if (message != null) {
                        boolean success = messageProcessor.schedule(interest, message);
                        // An unscheduled message is only logged. It is neither retried nor
                        // returned to the space.
                        if (success == false) {
                            log.error("Intended subscriber: $* message: $* not delivered", 
                                    null, interest, message);
                        }
                    } else {
                        log.trace("Take returned null started=$* $*",
                                started, interest.getQuery());
                        if (TakeManager.this.started) {
                            log.warn("Take returned null $*", null, interest.getQuery());
                        } else {
                            log.error("Take returned null, not started $*", null, interest.getQuery());
                            break;
                        }
                    }
                } catch (Throwable e) {
                    log.error("InterestPoller started=$* $*", e, 
                            started, interest.getQuery());
                }
            }

            log.info("Worker thread $* exited started=$* $*", getName(), 
                    started, interest.getQuery());

            // unregister myself out of the MessageQueues
            space.unregisterMessageQueue( interest.getQuery() );

            countDownLatch.countDown();
        }
    }
}
