/*
 * Wraps a SimpleSpace and adapts commits and partition stamping to one of three roles. In the
 * REMOTE_COMMITTED role the delegate commits after each write, take, read, queue read and clear,
 * so every call is its own transaction. The REMOTE and EMBEDDED roles leave commit() and
 * rollback() to the caller. An EMBEDDED write stamps partition id 0 onto objects whose partition
 * field is null. Failover is not modeled: the state is always PRIMARY, listeners are dropped, and
 * start() and shutdown() do nothing.
 */
package org.bririlio.space;

import java.util.List;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.specific.BririLioAccessorGenerator;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.query.TableQuery;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.PojoUtil;
import org.bririlio.util.UniqueId;

/**
 * A wrapper for a read/write space that changes commit behavior based on role.
 */
public class SharedSpace implements FailoverBririLio {
    /**
     * EMBEDDED owns partition 0; the two remote roles have no partition and differ only in whether
     * each operation commits at once.
     */
    public enum Role {EMBEDDED, REMOTE, REMOTE_COMMITTED}

    private final UniqueId spaceInstanceId;
    final SimpleSpace delegate;
    final Role role;
    /**
     * Built for each instance on its own BririLioAccessorGenerator, and used only by write() to
     * find a class's partition id accessor.
     */
    final AccessorCache accessorCache;
    /**
     * Fixed at construction: 0 for EMBEDDED and null for both remote roles.
     */
    final Integer PARTITION_ID;

    public SharedSpace(SimpleSpace space, Role role) {
        this.delegate = space;
        this.role = role;
        this.accessorCache = new AccessorCache(new BririLioAccessorGenerator());
        // An embedded space gets an instance id derived from its partition id, while each remote
        // wrapper gets a freshly generated one.
        if (role == Role.EMBEDDED) {
            PARTITION_ID = 0;
            spaceInstanceId = new UniqueId(String.valueOf(PARTITION_ID));
        } else {
            PARTITION_ID = null;
            spaceInstanceId = new UniqueId();
        }
    }

    /**
     * Runs after the delegate call has produced its value, so the commit covers that operation.
     * The value passes through unchanged, including null when nothing matched.
     */
    private <T> T autoCommit(T t) {
        if (role == Role.REMOTE_COMMITTED) {
            commit();
        }
        return t;
    }

    private void autoCommit() {
        if (role == Role.REMOTE_COMMITTED) {
            commit();
        }
    }

    public <T> void write(T object) {
        // Remote roles write the object as given, with no partition stamping.
        if (role == Role.REMOTE || role == Role.REMOTE_COMMITTED) {
            writeHook(object);
        } else {
            // Looks up the accessor for the object's runtime class. A null pair means the class
            // has no partition id field, so the object is written as is.
            GetSetPair<T> partitionGetSetPair = accessorCache.get((Class<T>) object.getClass()).getPartitionIdGetSetPair();
            if (partitionGetSetPair == null) {
                writeHook(object);
            } else {
                // An id the caller already set is kept, for example 3 stays 3; only a null id is
                // replaced.
                Integer partitionId = (Integer) partitionGetSetPair.get(object);
                if (partitionId != null) {
                    writeHook(object);
                } else {
                    // Stamp the partition id on a copy so the caller's object stays untouched
                    T copy = PojoUtil.copy(object);
                    // For EMBEDDED, PARTITION_ID is 0, so the stored copy carries partition 0
                    // while the caller's object keeps null.
                    partitionGetSetPair.set(copy, PARTITION_ID);
                    writeHook(copy);
                }
            }
        }
    }

    /**
     * Every write path ends here, so in the REMOTE_COMMITTED role each write is committed right
     * after it reaches the delegate.
     */
    private void writeHook(Object o) {
        delegate.write(o);
        autoCommit();
    }

    /**
     * In the REMOTE_COMMITTED role the delegate commits right after the removal, before the taken
     * object is returned.
     */
    public <T> T take(TableQuery<T> query) {
        return autoCommit(delegate.take(query));
    }

    public <T> T take(TableQuery<T> query, long timeout) {
        return autoCommit(delegate.take(query, timeout));
    }

    public <T> List<T> takeMultiple(TableQuery<T> query) {
        List<T> allT = autoCommit(delegate.takeMultiple(query));
        autoCommit();
        return allT;
    }

    /**
     * Reads also go through autoCommit, so in the REMOTE_COMMITTED role even a plain read triggers
     * a delegate commit.
     */
    public <T> T read(TableQuery<T> query) {
        return autoCommit(delegate.read(query));
    }

    public <T> T getNextMessage(TableQuery<T> query) {
        return autoCommit(delegate.getNextMessage(query));
    }

    public <T> T getNextMessage(TableQuery<T> query, long timeout) {
        return autoCommit(delegate.getNextMessage(query, timeout));
    }

    public <T> List<T> readMultiple(TableQuery<T> query) {
        return autoCommit(delegate.readMultiple(query));
    }

    public <T> T take(T templateObject) {
        T taken = autoCommit(delegate.take(templateObject));
        autoCommit();
        return taken;
    }

    public <T> T take(T templateObject, long timeout) {
        T taken = autoCommit(delegate.take(templateObject, timeout));
        autoCommit();
        return taken;
    }

    public <T> List<T> takeMultiple(T templateObject) {
        List<T> allT = autoCommit(delegate.takeMultiple(templateObject));
        autoCommit();
        return allT;
    }

    public <T> T read(T templateObject) {
        return autoCommit(delegate.read(templateObject));
    }

    public <T> T getNextMessage(T templateObject) {
        return autoCommit(delegate.getNextMessage(templateObject));
    }

    public <T> T getNextMessage(T templateObject, long timeout) {
        return autoCommit(delegate.getNextMessage(templateObject, timeout));
    }

    public <T> List<T> readMultiple(T templateObject) {
        return autoCommit(delegate.readMultiple(templateObject));
    }

    public <T> List<T> readMultiple(T templateObject, int maxEntries) {
        return autoCommit(delegate.readMultiple(templateObject, maxEntries));
    }

    public <T> T readById(Class<T> tableClass, Object primaryKey) {
        return autoCommit(delegate.readById(tableClass, primaryKey));
    }

    public <T> T takeById(Class<T> tableClass, Object primaryKey) {
        T taken = autoCommit(delegate.takeById(tableClass, primaryKey));
        autoCommit();
        return taken;
    }

    public <T> T readByIdOf(T initializedObject) {
        return autoCommit(delegate.readByIdOf(initializedObject));
    }

    public <T> T takeByIdOf(T initializedObject) {
        T taken = autoCommit(delegate.takeByIdOf(initializedObject));
        autoCommit();
        return taken;
    }

    /**
     * Table lookups, queue registration and size queries pass straight through and never commit,
     * whatever the role.
     */
    public List<Class<?>> getTableClasses() {
        return delegate.getTableClasses();
    }

    public <T> void registerMessageQueue(TableQuery<T> query) {
        delegate.registerMessageQueue(query);
    }

    public <T> void registerMessageQueue(T templateObject) {
        delegate.registerMessageQueue(templateObject);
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

    /**
     * Clearing is treated like a write: in the REMOTE_COMMITTED role it is committed at once.
     */
    public <T> void clear(Class<T> clazz) {
        delegate.clear(clazz);
        autoCommit();
    }

    public void clear() {
        delegate.clear();
        autoCommit();
    }

    public <T> int size(Class<T> clazz) {
        return delegate.size(clazz);
    }

    public int size() {
        return delegate.size();
    }

    public AccessorGenerator getAccessorGenerator() {
        return delegate.getAccessorGenerator();
    }

    /**
     * True for both REMOTE and REMOTE_COMMITTED, and false only for EMBEDDED.
     */
    public boolean isRemoteSpace() {
        if (role == Role.REMOTE) {
            return true;
        } else if (role == Role.REMOTE_COMMITTED) {
            return true;
        }
        return false;
    }

    public boolean isInterrupted() {
        return delegate.isInterrupted();
    }

    /**
     * REMOTE returns null directly. REMOTE_COMMITTED returns PARTITION_ID, which is also null, and
     * EMBEDDED returns 0.
     */
    public Integer getPartitionId() {
        if (role == Role.REMOTE) {
            return null;
        } else {
            return PARTITION_ID;
        }
    }

    public UniqueId getSpaceInstanceId() {
        return spaceInstanceId;
    }

    /**
     * Forwards to the delegate whatever the role, so callers in the REMOTE or EMBEDDED roles use
     * it to end their own transaction.
     */
    public void commit() {
        delegate.commit();
    }

    public void rollback() {
        delegate.rollback();
    }

    /**
     * Fixed at PRIMARY and never changes, so no transition is ever reported; the listener methods
     * below drop what they are given.
     */
    public FailoverState getFailoverState() {
        return FailoverState.PRIMARY;
    }

    public void addFailoverStateListener(FailoverStateListener failoverStateListener) {
        // Ignored
    }

    public void removeFailoverStateListener(FailoverStateListener failoverStateListener) {
        // Ignored
    }

    /**
     * Neither start() nor shutdown() touches the delegate, so its lifecycle is left to whoever
     * created it.
     */
    public void start() {
        // Ignored
    }

    public void shutdown() {
        // Ignored
    }

    public void setSpaceRecordListener(SpaceRecordListener listener) {
        delegate.setSpaceRecordListener(listener);
    }

    public CurrentTimeProvider getCurrentTimeProvider() {
        return delegate.getCurrentTimeProvider();
    }
}
