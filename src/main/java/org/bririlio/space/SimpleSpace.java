/*
 * Implements a type-safe tuple space in which each record class gets its own SimpleTable, built on
 * first use, and may also get a MultiFilteredQueue when a message queue is registered for it.
 * write, take and takeMultiple go through the class's table, then mirror the change into that
 * class's queue if one exists, then report it to an optional SpaceRecordListener. commit locks
 * every table in a snapshot and commits or rolls back each one under the write side of commitLock,
 * then commits the queues and wakes threads blocked in the timed take on commitNotifier. rollback
 * undoes tables and queues without that lock. The overloads that take a template object wrap it in
 * a TemplateQuery and delegate to the query forms.
 */
package org.bririlio.space;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bririlio.annotation.SpaceRecord;
import org.bririlio.event.SpaceRecordListener;
import org.bririlio.exception.LockException;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.Entry;
import org.bririlio.table.MultiFilteredQueue;
import org.bririlio.table.NotifyingTable;
import org.bririlio.table.SimpleTable;
import org.bririlio.table.SimpleUnsafeTable;
import org.bririlio.table.TableListener;
import org.bririlio.table.TransactionalQueue;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;
import org.bririlio.table.query.TemplateQuery;
import org.bririlio.transaction.LockableTransactional;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;
import org.bririlio.util.PojoUtil;
import org.bririlio.util.UniqueId;

/**
 * This Class exposes a Type Safe Tuple Space Interface based on POJO's. It is
 * based on Basic Table which requires an accessorGenerator that creates
 * accessors for POJO's that need persist in the space.
 * 
 */
public class SimpleSpace implements LockableTransactional, BririLio, TableListener<Object> {

    /**
     * Set from PojoUtil.copy of the constructor argument; its accessor generator builds every
     * table and queue accessor, and its serialized flag is applied to each new table.
     */
    private final SpaceConfig spaceConfig;

    /**
     * One table per record class, created lazily by getMap(clazz, true); putIfAbsent keeps a
     * single table per class when threads race.
     */
    protected final ConcurrentHashMap<Class<?>, SimpleTable<?>> maps;

    /**
     * Created only by registerMessageQueue; write and the take paths touch a class's queue only
     * when an entry is already here.
     */
    protected final ConcurrentHashMap<Class<? extends Object>, MultiFilteredQueue<?>> queues;

    private final static transient MicroLogger logger = new MicroLogger(SimpleSpace.class);

    /**
     * getMaps holds the read side while copying the table collection, and commit holds the write
     * side while locking and committing tables, so no snapshot is copied partway through a commit.
     */
    protected final ReadWriteLock commitLock = new ReentrantReadWriteLock();

    /**
     * Monitor for the timed take: waiters block on it, and commit calls notifyAll on it after the
     * tables commit.
     */
    private final Object commitNotifier = new Object();

    /**
     * Looked up by class name in getBlankObject, readByIdOf and takeByIdOf.
     */
    final AccessorCache accessorCache;

    private final UniqueId instanceId;

    /**
     * Optional single listener, told when a commit begins and ends and given the new entry of each
     * table change.
     */
    CommitListener commitListener;

    /**
     * Null when the one-argument constructor is used; it is handed to every NotifyingTable and to
     * autoTimestamp for local records.
     */
    protected final CurrentTimeProvider currentTimeProvider;

    /**
     * Per-thread flag set by an interrupted timed take or an interrupted queue read. Commit and
     * rollback clear it, as they clear the queues' flags.
     */
    private final ThreadLocal<Boolean> interrupted = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            // A thread's flag reads false until set, and reads false again after commit or
            // rollback calls remove().
            return false;
        }
    };

    /**
     * Optional; gets each written object and each object removed by a take, but nothing from
     * reads.
     */
    SpaceRecordListener spaceRecordListener;

    /**
     * Use this constructor when you have customized your spaceconfig.
     * 
     * 
     * @param spaceConfig
     * 
     */
    public SimpleSpace(SpaceConfig spaceConfig) {
        // Uses no time provider, so tables and local-record timestamps get null.
        this(spaceConfig, null);
    }

    /**
     * Tables and queues start empty; each instance gets its own UniqueId.
     */
    public SimpleSpace(SpaceConfig spaceConfig, CurrentTimeProvider currentTimeProvider) {
        this.currentTimeProvider = currentTimeProvider;

        this.maps = new ConcurrentHashMap<Class<?>, SimpleTable<?>>();
        this.queues = new ConcurrentHashMap<Class<? extends Object>, MultiFilteredQueue<?>>();
        // The accessor cache on the next line is built from this copy, not from the caller's
        // object.
        this.spaceConfig = PojoUtil.copy(spaceConfig);
        this.accessorCache = new AccessorCache(this.spaceConfig);
        this.instanceId = new UniqueId();

    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    protected void setCommitListener(CommitListener listener) {
        this.commitListener = listener;
    }

    /**
     * Use the default Space Configuration
     * 
     * 
     * 
     */
    public SimpleSpace() {
        this(new SpaceConfig());
    }

    @Override
    public <T> void write(T object) {

        // A class annotated as a local SpaceRecord is never stored in a table, so it is refused
        // unless a registered queue for its class matches it; for example, such a class with no
        // queue throws here and nothing is written or reported.
        if (!localObjectRetained(object)) {
            throw new IllegalArgumentException("Local Object Has No Matching  GetNext Queue.");
        }
        SimpleTable<Object> map = this.getMap(object.getClass());
        SpaceRecord anno = object.getClass().getAnnotation(SpaceRecord.class);

        // Local records only get their timestamp set; the non-local path stores the object through
        // the class's table instead.
        if (anno != null && anno.local()) {
            SimpleUnsafeTable.autoTimestamp(object, this.currentTimeProvider);

        } else {

            map.write(object);
        }

        // The lookup does not create a queue, so the object is queued only if registerMessageQueue
        // ran for this class.
        TransactionalQueue<Object> queue = this.getQueue(object.getClass(), false);

        if (queue != null) {

            queue.write(object);

        }
        if (this.spaceRecordListener != null) {
            this.spaceRecordListener.write(object);
        }

    }

    /**
     * Removes an object just taken from a table from its class's queue as well, if there is one; a
     * null t is returned unchanged without touching any queue.
     */
    private <T> T takeFromQueue(Class<T> tableClass, T t) {

        if (t != null) {
            TransactionalQueue<Object> queue = this.getQueue(tableClass, false);

            if (queue != null) {

                queue.take(t);
            }
        }
        return t;

    }

    @Override
    public <T> T take(TableQuery<T> query) {

        // prepareQuery receives this space before the table runs the query, and finishQuery is
        // called once the table returns.
        query.prepareQuery(this);

        SimpleTable<T> map = getMap(query.getTableClass());
        T t = takeFromQueue(query.getTableClass(), map.take(query));
        query.finishQuery();
        // The listener hears only about an object that was actually taken.
        if (this.spaceRecordListener != null && t != null) {
            this.spaceRecordListener.takeByIdOf(t);
        }
        return t;

    }

    @Override
    public <T> T takeById(Class<T> tableClass, Object primaryKey) {
        // Unlike readById, this creates an empty table for a class never seen before.
        SimpleTable<T> map = getMap(tableClass);
        T t = takeFromQueue(tableClass, map.takeById(primaryKey));
        if (this.spaceRecordListener != null && t != null) {
            this.spaceRecordListener.takeByIdOf(t);
        }
        return t;
    }

    @Override
    public <T> T take(TableQuery<T> query, long timeout) {
        // The first attempt waits up to the full timeout, and each later wait is given only what
        // remains.
        long start = System.currentTimeMillis();
        long remainingTime = timeout;

        while (true) {
            T ret = null;
            synchronized (this.commitNotifier) {
                // take(query) already removed the object from its queue and told the listener.
                ret = this.take(query);
                // The empty take and the wait happen under the same monitor, and commit needs that
                // monitor to call notifyAll, so a commit finishing just after this take still
                // wakes the waiter. A timeout of 0 reaches wait(0), which blocks until a commit
                // notifies.
                if (ret != null) {
                    return ret;
                }
                try {

                    this.commitNotifier.wait(remainingTime);

                } catch (InterruptedException e) {
                    // Records the interruption for isInterrupted until the next commit or rollback
                    // on this thread, and gives up without retrying.
                    this.interrupted.set(true);
                    return null;
                }

            }
            // Retried after the wakeup, whether it came from a commit or from the wait running
            // out.
            ret = this.take(query);
            if (ret != null) {
                return ret;
            }

            long now = System.currentTimeMillis();
            // account for time change
            if (now < start) {
                start = now;

            }
            // Example: timeout 1000 and start 0; waking at 400 with nothing gives remainingTime
            // 600, and waking at 1000 or later returns null. After a backward clock jump, start
            // becomes now and the elapsed time counts from zero again.
            if ((now - start) >= timeout) {
                return null;

            }

            remainingTime = timeout - (now - start);

        }
    }

    /**
     * Each object the table removes is also removed from its queue and reported to the listener
     * one at a time, before finishQuery runs.
     */
    @Override
    public <T> List<T> takeMultiple(TableQuery<T> query) {

        query.prepareQuery(this);
        SimpleTable<T> map = getMap(query.getTableClass());
        List<T> ret = map.takeMultiple(query);
        for (T t : ret) {
            takeFromQueue(query.getTableClass(), t);
            if (this.spaceRecordListener != null) {
                this.spaceRecordListener.takeByIdOf(t);
            }

        }
        query.finishQuery();
        return ret;

    }

    /**
     * Reads touch only the table; queues and the record listener are not involved.
     */
    @Override
    public <T> T read(TableQuery<T> query) {
        query.prepareQuery(this);
        SimpleTable<T> map = getMap(query.getTableClass());
        T t = map.read(query);
        query.finishQuery();
        return t;

    }

    @Override
    public <T> List<T> readMultiple(TableQuery<T> query) {

        query.prepareQuery(this);
        SimpleTable<T> map = getMap(query.getTableClass());
        List<T> ret = map.readMultiple(query);
        query.finishQuery();
        return ret;

    }

    @Override
    public <T> T readById(Class<T> tableClass, Object key) {

        // Does not create a table, so an unknown class gives null instead of an empty table.
        SimpleTable<T> map = this.<T>getMap(tableClass, false);
        if (map == null) {
            return null;
        }

        return map.readById(key);
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        // A null class clears every table, logging a failure on one table and going on to the
        // next, then commits so the clears take effect.
        if (clazz == null) {
            Collection<SimpleTable<?>> maps = this.getMaps();
            for (SimpleTable<?> map : maps) {
                try {
                    map.clear();
                } catch (Exception e) {
                    logger.warn("Issue here", e);
                }
            }

            this.commit();

        } else {

            SimpleTable<?> map = this.<T>getMap(clazz, false);
            // A class with no table returns without committing anything.
            if (map == null) {
                return;
            }

            map.clear();
            this.commit();

        }

    }

    @Override
    public void clear() {

        this.clear(null);
    }

    @SuppressWarnings("unchecked")
    private <T> SimpleTable<T> getMap(Class<? extends Object> clazz) {
        return this.getMap(clazz, true);
    }

    /**
     * Builds a NotifyingTable wrapped in a SimpleTable, with this space listening for changes.
     * When threads race, putIfAbsent keeps the first table stored and both callers get it back
     * through the final get.
     */
    @SuppressWarnings("unchecked")
    public <T> SimpleTable<T> getMap(Class<? extends Object> clazz, boolean createIfNotFound) {

        SimpleTable<T> ret = (SimpleTable<T>) this.maps.get(clazz);
        if (ret != null) {
            return ret;
        }
        if (!createIfNotFound) {
            return null;
        }

        NotifyingTable<T> basic = new NotifyingTable<T>(this.spaceConfig.getAccessGenerator().newAccessor((Class<T>) clazz), this.currentTimeProvider);

        // Registered before the table is published, so commitListener can see every change made
        // through it.
        basic.addTableListener((TableListener<T>) this);
        SimpleTable<T> isolated = new SimpleTable<T>(basic);
        isolated.setSerialized(this.spaceConfig.isSerialized());
        this.maps.putIfAbsent(clazz, isolated);
        return (SimpleTable<T>) this.maps.get(clazz);
    }

    @SuppressWarnings("unchecked")
    private <T> MultiFilteredQueue<T> getQueue(Class<? extends Object> clazz, boolean createIfNotFound) {
        MultiFilteredQueue<T> ret = (MultiFilteredQueue<T>) this.queues.get(clazz);
        if (ret != null) {
            return ret;
        }

        if (!createIfNotFound) {
            return null;
        }

        Accessor<T> accessor = this.spaceConfig.getAccessGenerator().newAccessor((Class<T>) clazz);

        MultiFilteredQueue<T> created = new MultiFilteredQueue<T>(accessor);

        this.queues.putIfAbsent(clazz, created);

        return (MultiFilteredQueue<T>) this.queues.get(clazz);

    }

    /**
     * Copies the tables under the read lock, so callers iterate a fixed list; tables created after
     * the copy are left out of that pass.
     */
    private Collection<SimpleTable<?>> getMaps() {
        this.commitLock.readLock().lock();
        try {
            Collection<SimpleTable<?>> ret = new ArrayList<SimpleTable<?>>();
            ret.addAll(this.maps.values());
            return ret;

        } finally {
            this.commitLock.readLock().unlock();
        }
    }

    /**
     * Copies the queues without taking commitLock.
     */
    private Collection<MultiFilteredQueue<?>> getQueues() {

        Collection<MultiFilteredQueue<?>> ret = new ArrayList<MultiFilteredQueue<?>>();
        ret.addAll(this.queues.values());

        return ret;
    }

    /**
     * Locks every table in the snapshot, then commits each one, except that tables for local
     * records are rolled back. Any failure rolls back every table in the snapshot and is rethrown
     * as a LockException naming the class being processed. Queues are committed and waiters woken
     * only when the table phase and onCommitEnd both succeed.
     */
    @Override
    public void commit() {
        // Copied before the write lock is taken, so getMaps does not block on this thread's own
        // write lock.
        Collection<SimpleTable<?>> maps = this.getMaps();

        this.commitLock.writeLock().lock();
        LockException exception = null;

        // Tracks the table being locked or committed, so the error message can name its class.
        SimpleTable<?> currentMap = null;
        try {
            this.onCommitBegin();

            for (SimpleTable<?> map : maps) {
                currentMap = map;

                map.lock();

            }
            for (SimpleTable<?> map : maps) {

                currentMap = map;
                // Changes to local-record tables are always discarded rather than committed.
                if (map.getAccessor().isLocalRecord()) {

                    map.rollback();
                    continue;

                }

                map.commit();
            }

        } catch (Exception e) {

            // Rolls back every table in the snapshot, including any that committed before the
            // failure.
            for (SimpleTable<?> map : maps) {

                map.rollback();

            }

            exception = new LockException(

            (currentMap != null ? currentMap.getAccessor().getTargetClass().toString() : "Check with developer Unknown Class") + " caused Exception. " + e.getMessage(), e);

        } finally {

            try {

                // Runs whether or not the table phase failed. An exception here becomes the one
                // thrown and takes the place of any table failure.
                this.onCommitEnd();

            } catch (Exception ec) {

                exception = new LockException(ec);

            }
            this.commitLock.writeLock().unlock();
        }

        // Thrown after the write lock is released; queues stay uncommitted, and waiters are not
        // woken.
        if (exception != null) {
            throw exception;

        }

        // Queues are committed only after every table has committed.
        Collection<MultiFilteredQueue<?>> queues = this.getQueues();

        for (MultiFilteredQueue<?> queue : queues) {

            queue.commit();

        }
        // Clears this thread's flag, so isInterrupted reads false again.
        this.interrupted.remove();
        synchronized (this.commitNotifier) {
            this.commitNotifier.notifyAll();
        }

    }

    @Override
    public void rollback() {

        Collection<SimpleTable<?>> maps = this.getMaps();
        for (SimpleTable<?> map : maps) {

            map.rollback();

        }
        Collection<MultiFilteredQueue<?>> queues = this.getQueues();

        for (MultiFilteredQueue<?> queue : queues) {

            queue.rollback();

        }
        this.interrupted.remove();

    }

    @Override
    public <T> int size(Class<T> clazz) {
        // Creates an empty table for an unseen class, which then also appears in getTableClasses.
        SimpleTable<Object> map = this.getMap(clazz);
        return map.size();
    }

    @Override
    public int size() {
        Collection<SimpleTable<?>> maps = this.getMaps();
        int ret = 0;

        for (SimpleTable<?> t : maps) {
            ret += t.size();
        }
        return ret;
    }

    @Override
    public List<Class<?>> getTableClasses() {

        LinkedList<Class<?>> ret = new LinkedList<Class<?>>();

        Collection<SimpleTable<?>> maps = this.getMaps();
        for (SimpleTable<?> t : maps) {
            ret.add(t.getAccessor().getTargetClass());
        }

        Collections.sort(ret, new Comparator<Class<?>>() {

            @Override
            public int compare(Class<?> object1, Class<?> object2) {

                return object1.getName().compareTo(object2.getName());
            }

        });

        return ret;
    }

    @Override
    public void lock() {
        Collection<SimpleTable<?>> maps = this.getMaps();

        try {
            for (SimpleTable<?> map : maps) {

                map.lock();

            }
            return;
        } catch (LockException le) {
            for (SimpleTable<?> map : maps) {

                map.unlock();

            }
            throw new LockException(le.getMessage());

        } catch (IllegalArgumentException ie) {
            for (SimpleTable<?> map : maps) {

                map.unlock();

            }

            throw new IllegalArgumentException(ie.getMessage());

        }

    }

    @Override
    public void unlock() {
        Collection<SimpleTable<?>> maps = this.getMaps();

        for (SimpleTable<?> map : maps) {

            map.unlock();

        }

    }

    private void onCommitBegin() {
        if (this.commitListener != null) {
            this.commitListener.commitBegins();

        }
    }

    @Override
    public void tableChangeEvent(Object src, Entry<Object> oldEntry, Entry<Object> newEntry) {
        if (this.commitListener != null) {
            this.commitListener.entryAdded(newEntry);

        }

    }

    private void onCommitEnd() {
        if (this.commitListener != null) {
            this.commitListener.commitEnds();

        }
    }

    SpaceConfig getSpaceConfig() {
        return this.spaceConfig;
    }

    @Override
    public AccessorGenerator getAccessorGenerator() {

        return this.spaceConfig.getAccessGenerator();
    }

    /**
     * The table is chosen by the class of the entry's space object and created if missing.
     */
    public <T> void setEntry(Entry<T> object) {

        SimpleTable<T> map = this.getMap(object.getSpaceEntry().getClass());

        map.setEntry(object);

    }

    @SuppressWarnings("unchecked")
    public <T> T getBlankObject(Class<T> tableClass) {

        // Builds the blank object from the cached accessor for the class name.
        return (T) this.accessorCache.get(tableClass.getName()).getBlankObject();
    }

    /**
     * Reads by the object's primary key. For a remote space whose accessor has a partition-id
     * getter, it builds a blank template holding only the key and partition and reads by that
     * template instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T readByIdOf(T initializedObject) {

        Accessor<T> accessor = (Accessor<T>) this.accessorCache.get(initializedObject.getClass().getName());

        Object key = accessor.getPrimaryKeyGetSetPair().get(initializedObject);

        if (this.isRemoteSpace() && accessor.getPartitionIdGetSetPair() != null) {

            Integer partition = (Integer) accessor.getPartitionIdGetSetPair().get(initializedObject);
            T obj = accessor.getBlankObject();

            accessor.getPrimaryKeyGetSetPair().set(obj, key);
            accessor.getPartitionIdGetSetPair().set(obj, partition);

            return this.read(obj);

        }

        return this.readById((Class<T>) initializedObject.getClass(), key);

    }

    /**
     * Same key and partition handling as readByIdOf, but takes by template or by id.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T takeByIdOf(T initializedObject) {

        Accessor<T> accessor = (Accessor<T>) this.accessorCache.get(initializedObject.getClass().getName());

        Object key = accessor.getPrimaryKeyGetSetPair().get(initializedObject);

        if (this.isRemoteSpace() && accessor.getPartitionIdGetSetPair() != null) {

            Integer partition = (Integer) accessor.getPartitionIdGetSetPair().get(initializedObject);

            T obj = accessor.getBlankObject();

            accessor.getPrimaryKeyGetSetPair().set(obj, key);
            accessor.getPartitionIdGetSetPair().set(obj, partition);

            return this.take(obj);

        }
        return this.takeById((Class<T>) initializedObject.getClass(), key);
    }

    @Override
    public <T> T take(T templateObject) {

        return this.take(new TemplateQuery<T>(templateObject));
    }

    @Override
    public <T> T take(T templateObject, long timeout) {

        return this.take(new TemplateQuery<T>(templateObject), timeout);
    }

    @Override
    public <T> List<T> takeMultiple(T templateObject) {

        return this.takeMultiple(new TemplateQuery<T>(templateObject));
    }

    @Override
    public <T> T read(T templateObject) {

        return this.read(new TemplateQuery<T>(templateObject));
    }

    @Override
    public <T> List<T> readMultiple(T templateObject) {

        TemplateQuery<T> query = new TemplateQuery<T>(templateObject);
        return this.readMultiple(query);
    }

    /**
     * maxEntries is passed to TemplateQuery to limit how many results come back.
     */
    @Override
    public <T> List<T> readMultiple(T templateObject, int maxEntries) {

        TemplateQuery<T> query = new TemplateQuery<T>(templateObject, maxEntries);
        return this.readMultiple(query);
    }

    /**
     * Does not create a queue; a class with no registered queue throws IllegalArgumentException.
     */
    @Override
    public <T> T getNextMessage(TableQuery<T> query) {
        TransactionalQueue<T> queue = this.getQueue(query.getTableClass(), false);
        if (queue == null) {
            throw new IllegalArgumentException("Unregistered Queue");
        }

        return queue.getNext(query);
    }

    @Override
    public <T> T getNextMessage(TableQuery<T> query, long timeout) {
        TransactionalQueue<T> queue = this.getQueue(query.getTableClass(), false);
        if (queue == null) {
            throw new IllegalArgumentException("Unregistered Queue");
        }

        T ret = queue.getNext(query, timeout);

        // Copies the queue's interrupted state into this thread's flag. It only sets the flag;
        // commit or rollback clears it.
        if (queue.isInterrupted()) {
            this.interrupted.set(true);
        }

        return ret;
    }

    @Override
    public <T> T getNextMessage(T templateObject) {

        return this.getNextMessage(new TemplateQuery<T>(templateObject));
    }

    @Override
    public <T> T getNextMessage(T templateObject, long timeout) {

        return this.getNextMessage(new TemplateQuery<T>(templateObject), timeout);
    }

    /**
     * Creates the queue and table if needed and adds the filter. It then loads every object
     * already in the table that matches the query and commits the queue, so those objects can be
     * fetched with getNextMessage at once.
     */
    @Override
    public <T> void registerMessageQueue(TableQuery<T> query) {
        MultiFilteredQueue<T> queue = this.getQueue(query.getTableClass(), true);

        SimpleTable<T> map = this.getMap(query.getTableClass(), true);

        // The filter is added before the table is read, so the objects loaded next go into a queue
        // that already knows this query.
        queue.addQueueFilter(query);
        List<T> all = map.readMultiple(query);
        for (T o : all) {
            queue.write(o, query);
        }

        queue.commit();
    }

    @Override
    public <T> void registerMessageQueue(T templateObject) {

        this.registerMessageQueue(new TemplateQuery<T>(templateObject));

    }

    @Override
    public <T> void unregisterMessageQueue(TableQuery<T> query) {
        // Only the filter is removed; the queue stays in queues, so later writes and takes for the
        // class still reach it.
        MultiFilteredQueue<T> queue = this.getQueue(query.getTableClass(), false);
        if (queue == null) {
            throw new IllegalArgumentException("Never registered a temlate for this class");
        }

        queue.removeQueueFilter(query);
    }

    @Override
    public void unregisterMessageQueue(Object templateObject) {

        this.unregisterMessageQueue(new TemplateQuery<Object>(templateObject));

    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<TableQuery<T>> getRegisteredMessageQueueQueries(Class<T> clazz) {
        // A class with no queue gives a new empty list.
        MultiFilteredQueue<T> queue = this.getQueue(clazz, false);
        if (queue == null) {
            return new LinkedList<TableQuery<T>>();
        }

        return (List<TableQuery<T>>) queue.getRegisteredQueries();
    }

    @Override
    public <T> int getMessageQueueSize(TableQuery<T> query) {
        MultiFilteredQueue<T> queue = this.getQueue(query.getTableClass(), false);
        // A class with no queue reports size 0.
        if (queue == null) {
            return 0;
        }

        return queue.size(query);
    }

    @Override
    public boolean isRemoteSpace() {
        return this.getSpaceConfig().isRemoteSpace();
    }

    @Override
    public boolean isInterrupted() {
        // Reports this thread's flag only, as set by an interrupted timed take or queue read.
        return this.interrupted.get();
    }

    @SuppressWarnings("unchecked")
    private <T> boolean localObjectRetained(T object) {
        SpaceRecord anno = object.getClass().getAnnotation(SpaceRecord.class);

        if (anno != null && anno.local()) {
            MultiFilteredQueue<T> ret = (MultiFilteredQueue<T>) this.queues.get(object.getClass());
            if (ret == null) {
                return false;
            }

            return ret.match(object);

        }

        return true;
    }

    @Override
    public Integer getPartitionId() {
        // Always null for this space.
        return null;
    }

    @Override
    public UniqueId getSpaceInstanceId() {
        return this.instanceId;
    }

    @Override
    public void setSpaceRecordListener(SpaceRecordListener listener) {

        this.spaceRecordListener = listener;
    }

    @Override
    public CurrentTimeProvider getCurrentTimeProvider() {
        return this.currentTimeProvider;
    }
}
