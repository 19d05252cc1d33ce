/*
 * Guards a BackedSpace so that modifying calls run only while it is started and PRIMARY, and
 * passes its failover state changes on to listeners registered here. Each constructor registers
 * the wrapper as the delegate's failover listener, and each before or after notification is then
 * sent to every listener in the wrapper's own list. Operations that change data or consume
 * messages check the state both before and after delegating, so a demotion during the call
 * surfaces as an exception. Reads only need the space to be started, while lifecycle, sizes and
 * most queue bookkeeping are forwarded with no checks.
 */
package org.bririlio.space;

import java.util.LinkedList;
import java.util.List;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.exception.BackupSpaceException;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.query.TableQuery;
import org.bririlio.util.MicroLogger;
import org.bririlio.util.UniqueId;

/**
 * Failover-aware space that rejects modifying operations unless it is PRIMARY
 * and forwards failover state changes to registered listeners.
 */
public class SimpleFailoverBririLio implements FailoverBririLio, FailoverStateListener {
    private final UniqueId instanceId;
    /**
     * Guarded by this object's monitor: adding, removing and both notification loops are
     * synchronized, so these methods do not change the list while a notification is iterating over
     * it.
     */
    List<FailoverStateListener> listeners = new LinkedList<>();
    static MicroLogger log = new MicroLogger(SimpleFailoverBririLio.class);

    final BackedSpace delegate;
    SpaceRecordListener spaceRecordListener;

    public SimpleFailoverBririLio() {
        this.delegate = new BackedSpace();
        // Registers this wrapper so that the delegate's state changes reach the listeners kept
        // here.
        delegate.setFailoverStateListener(this);
        instanceId = new UniqueId();
    }

    public SimpleFailoverBririLio(SpaceConfig spaceConfig) {
        this(spaceConfig, null);
    }

    /**
     * The single-argument constructor passes null for currentTimeProvider.
     */
    public SimpleFailoverBririLio(SpaceConfig spaceConfig, CurrentTimeProvider currentTimeProvider) {
        this.delegate = new BackedSpace(spaceConfig, currentTimeProvider);
        delegate.setFailoverStateListener(this);
        // Each wrapper gets its own id, independent of the delegate, and getSpaceInstanceId()
        // returns it.
        instanceId = new UniqueId();
    }

    public synchronized void addFailoverStateListener(FailoverStateListener failoverStateListener) {
        listeners.add(failoverStateListener);
    }

    public synchronized void removeFailoverStateListener(FailoverStateListener failoverStateListener) {
        listeners.remove(failoverStateListener);
    }

    /**
     * Holds the monitor for the whole loop, so a listener that blocks keeps other threads from
     * adding or removing listeners until it returns.
     */
    public synchronized void failoverStateChangeBefore(FailoverState before, FailoverState after) {
        log.debug("failoverStateChangeBefore $* $* listeners=$*", before, after, listeners.size());
        for (FailoverStateListener l : listeners) {
            // An exception from one listener is logged and swallowed, so later listeners are still
            // notified and the delegate never sees the failure.
            try {
                l.failoverStateChangeBefore(before, after);
            } catch (Exception e) {
                log.error("Listener failed", e);
            }
        }
    }

    public synchronized void failoverStateChangeAfter(FailoverState before, FailoverState after) {
        log.debug("failoverStateChangeAfter $* $* listeners=$*", before, after, listeners.size());
        for (FailoverStateListener l : listeners) {
            try {
                l.failoverStateChangeAfter(before, after);
            } catch (Exception e) {
                log.error("Listener failed", e);
            }
        }
    }

    /**
     * Throws IllegalOperationException whenever the delegate reports it is not started.
     */
    void checkStarted() {
        if (!delegate.isStarted()) {
            throw new IllegalOperationException("Space Has Not Started");
        }
    }

    /**
     * Checks the started state first, so an unstarted space fails with IllegalOperationException
     * rather than BackupSpaceException. Only PRIMARY passes; any other state throws.
     */
    void checkPrimary() {
        checkStarted();
        if (getFailoverState() != FailoverState.PRIMARY) {
            throw new BackupSpaceException("Space is not PRIMARY");
        }
    }

    public <T> void write(T object) {
        checkStarted();
        checkPrimary();
        delegate.write(object);
        // The second check runs after the delegate has acted. If the space was demoted in the
        // meantime, the caller gets BackupSpaceException instead of a normal return.
        checkPrimary();
    }

    public <T> T take(TableQuery<T> query) {
        checkStarted();
        checkPrimary();
        T r = delegate.take(query);
        checkPrimary();
        return r;
    }

    public <T> T take(TableQuery<T> query, long timeout) {
        checkStarted();
        checkPrimary();
        // The delegate may wait up to the timeout, and the check after it catches a state change
        // made during that wait; in that case the taken object is not returned to the caller.
        T r = delegate.take(query, timeout);
        checkPrimary();
        return r;
    }

    public <T> List<T> takeMultiple(TableQuery<T> query) {
        checkStarted();
        checkPrimary();
        List<T> r = delegate.takeMultiple(query);
        checkPrimary();
        return r;
    }

    /**
     * Reads need only a started space, so a space that is not PRIMARY can still serve them.
     */
    public <T> T read(TableQuery<T> query) {
        checkStarted();
        return delegate.read(query);
    }

    public <T> List<T> readMultiple(TableQuery<T> query) {
        checkStarted();
        return delegate.readMultiple(query);
    }

    public <T> T take(T templateObject) {
        checkStarted();
        checkPrimary();
        T r = delegate.take(templateObject);
        checkPrimary();
        return r;
    }

    public <T> T take(T templateObject, long timeout) {
        checkStarted();
        checkPrimary();
        T r = delegate.take(templateObject, timeout);
        checkPrimary();
        return r;
    }

    public <T> List<T> takeMultiple(T templateObject) {
        checkStarted();
        checkPrimary();
        List<T> r = delegate.takeMultiple(templateObject);
        checkPrimary();
        return r;
    }

    public <T> T read(T templateObject) {
        checkStarted();
        return delegate.read(templateObject);
    }

    public <T> List<T> readMultiple(T templateObject) {
        checkStarted();
        return delegate.readMultiple(templateObject);
    }

    public <T> List<T> readMultiple(T templateObject, int maxEntries) {
        checkStarted();
        return delegate.readMultiple(templateObject, maxEntries);
    }

    public <T> T readById(Class<T> tableClass, Object primaryKey) {
        checkStarted();
        return delegate.readById(tableClass, primaryKey);
    }

    public <T> T takeById(Class<T> tableClass, Object primaryKey) {
        checkStarted();
        checkPrimary();
        T r = delegate.takeById(tableClass, primaryKey);
        checkPrimary();
        return r;
    }

    public <T> T readByIdOf(T initializedObject) {
        checkStarted();
        return delegate.readByIdOf(initializedObject);
    }

    public <T> T takeByIdOf(T initializedObject) {
        checkStarted();
        checkPrimary();
        T r = delegate.takeByIdOf(initializedObject);
        checkPrimary();
        return r;
    }

    public <T> void clear(Class<T> clazz) {
        checkStarted();
        checkPrimary();
        delegate.clear(clazz);
        checkPrimary();
    }

    public void clear() {
        checkStarted();
        checkPrimary();
        delegate.clear();
        checkPrimary();
    }

    public AccessorGenerator getAccessorGenerator() {
        return delegate.getAccessorGenerator();
    }

    /**
     * Commit is guarded like a write, while rollback below needs only a started space, so a
     * demoted space can still roll back.
     */
    public void commit() {
        checkStarted();
        checkPrimary();
        delegate.commit();
        checkPrimary();
    }

    public void rollback() {
        checkStarted();
        delegate.rollback();
    }

    public FailoverState getFailoverState() {
        return delegate.getFailoverState();
    }

    /**
     * Start and shutdown forward to the delegate with no state check.
     */
    public void start() {
        delegate.start();
    }

    public void shutdown() {
        delegate.shutdown();
    }

    /**
     * Sizes and table classes are read without even the started check.
     */
    public <T> int size(Class<T> clazz) {
        return delegate.size(clazz);
    }

    public int size() {
        return delegate.size();
    }

    public List<Class<?>> getTableClasses() {
        return delegate.getTableClasses();
    }

    /**
     * Taking a queued message counts as a modifying operation, so it requires PRIMARY just as
     * take() does.
     */
    public <T> T getNextMessage(TableQuery<T> query) {
        checkStarted();
        checkPrimary();
        T r = delegate.getNextMessage(query);
        checkPrimary();
        return r;
    }

    public <T> T getNextMessage(TableQuery<T> query, long timeout) {
        checkStarted();
        checkPrimary();
        T r = delegate.getNextMessage(query, timeout);
        checkPrimary();
        return r;
    }

    public <T> T getNextMessage(T templateObject) {
        checkStarted();
        checkPrimary();
        T r = delegate.getNextMessage(templateObject);
        checkPrimary();
        return r;
    }

    public <T> T getNextMessage(T templateObject, long timeout) {
        checkStarted();
        checkPrimary();
        T r = delegate.getNextMessage(templateObject, timeout);
        checkPrimary();
        return r;
    }

    /**
     * Registering a queue requires a started PRIMARY space, but unregistering below forwards with
     * no checks at all.
     */
    public <T> void registerMessageQueue(TableQuery<T> query) {
        checkStarted();
        checkPrimary();
        delegate.registerMessageQueue(query);
        checkPrimary();
    }

    public <T> void registerMessageQueue(T templateObject) {
        checkStarted();
        checkPrimary();
        delegate.registerMessageQueue(templateObject);
        checkPrimary();
    }

    public <T> void unregisterMessageQueue(TableQuery<T> query) {
        delegate.unregisterMessageQueue(query);
    }

    public <T> void unregisterMessageQueue(T templateObject) {
        delegate.unregisterMessageQueue(templateObject);
    }

    public <T> List<TableQuery<T>> getRegisteredMessageQueueQueries(Class<T> clazz) {
        return delegate.getRegisteredMessageQueueQueries(clazz);
    }

    public <T> int getMessageQueueSize(TableQuery<T> query) {
        return delegate.getMessageQueueSize(query);
    }

    public boolean isRemoteSpace() {
        return delegate.isRemoteSpace();
    }

    public boolean isInterrupted() {
        return delegate.isInterrupted();
    }

    public Integer getPartitionId() {
        return delegate.getPartitionId();
    }

    /**
     * Returns the id made in the constructor, not one obtained from the delegate.
     */
    public UniqueId getSpaceInstanceId() {
        return instanceId;
    }

    /**
     * Stores the listener in this wrapper before handing it to the delegate.
     */
    public void setSpaceRecordListener(SpaceRecordListener listener) {
        spaceRecordListener = listener;
        delegate.setSpaceRecordListener(listener);
    }
    public CurrentTimeProvider getCurrentTimeProvider(){
        return delegate.getCurrentTimeProvider();
    }
}
