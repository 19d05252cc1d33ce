package org.bririlio.event;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Incoming queue that guards assigning messages out of order by thread id
 * 
 * @param <T> ThreadId type
 */
public class IncomingQueue<T> implements Iterable<TakeTask<T, ?>> {

    /**
     * Each entry is keyed by a task of one thread and maps to that thread's pending list.
     * Iteration therefore gives one task per thread, ordered by sequence number. threadMap holds
     * the same list objects.
     */
    SortedMap<TakeTask<T, ?>, LinkedList<TakeTask<T, ?>>> sequenceMap = 
            new TreeMap<TakeTask<T, ?>, LinkedList<TakeTask<T, ?>>>(
            new Comparator<TakeTask<T, ?>>() {
        @Override
        public int compare(TakeTask<T, ?> o1, TakeTask<T, ?> o2) {
            // Keys compare by sequence number only. Any task with an equal number finds the same
            // entry, and two threads' tasks with equal numbers collide.
            return o1.getSequenceNumber().compareTo(o2.getSequenceNumber());
        }
    }
    );

    Map<T, LinkedList<TakeTask<T, ?>>> threadMap = new HashMap<T, LinkedList<TakeTask<T, ?>>>();

    /**
     * 
     * @param threadId Thread Id to return the list
     * @return null if no tasks can be found with this threadId or 
     * the list of TakeTasks with the threadId in the IncomingQueue
     */
    public List<TakeTask<T, ?>> getTasksByThread(T threadId) {
        return threadMap.get(threadId);
    }

    /**
     *
     * @param task to add to the queue in a correct sequence number
     * @throws java.lang.IllegalArgumentException if threadId is null
     * @throws java.lang.IllegalArgumentException if sequence number is null
     * @throws java.lang.IllegalArgumentException if sequence number is not unique
     */
    public void add(TakeTask<T, ?> task) {

        LinkedList<TakeTask<T, ?>> list = threadMap.get(task.getThreadId());

        if (task.getThreadId() == null) {
            throw new IllegalArgumentException("NULL Thread Id");
        }

        if (task.getSequenceNumber() == null) {
            throw new IllegalArgumentException("Bad Seqeunce Number");
        }

        // Only a thread with no pending list gets a sequence entry. Later tasks for that thread
        // just append, so within a thread the order is arrival order, not sequence order.
        if (list == null) {
            list = new LinkedList<TakeTask<T, ?>>();
            list.add(task);

            // The new list has not been stored yet, so this throw leaves both maps unchanged.
            if (sequenceMap.get(task) != null) {
                throw new IllegalArgumentException("Duplicate Sequence Number");
            }

            sequenceMap.put(task, list);
            threadMap.put(task.getThreadId(), list);
        } else {
            list.add(task);
        }
    }

    /**
     * @return number of thread lists in this queue;
     * number of sub-queues
     */
    public int getHeadSize() {
        return sequenceMap.size();
    }

    @Override
    public Iterator<TakeTask<T, ?>> iterator() {
        // Adding a new thread or calling recalculate while this iterator is in use changes the
        // TreeMap and makes the iterator throw ConcurrentModificationException.
        return sequenceMap.keySet().iterator();
    }

    /**
     *  Returns list associated with the origin
     *  @param origin value
     *  @return List associated with origin
     */
    public LinkedList<TakeTask<T, ?>> getList( TakeTask<T,?> origin ) {
        return sequenceMap.get( origin );
    }

    /**
     *  Remove next task with the same thread id where origin is
     *  @param origin task to be used for removal
     *  @return next task of the origin in the queue, null when no tasks
     *  with the same thread id as the origin are left
     */
    public TakeTask<T,?> removeNext( TakeTask<T,?> origin )
    {
        // origin must be the current key of its thread's entry. The removed task stays the key
        // until recalculate is called.
        LinkedList<TakeTask<T,?>> list = sequenceMap.get( origin );

        if (list.size() == 0) 
        {
            return null;
        }
        return list.removeFirst();
    }

    /**
     * After task with thread id = origin
     * has been processed
     * @param origin task to be used to recalculate second level heap
     */
    public void recalculate( TakeTask<T,?> origin )
    {
        // Call this after the task removed by removeNext has been processed. A non-empty list is
        // re-keyed under its new first task, so the thread is re-sorted by that task's number. An
        // empty list drops the thread from both maps, and its next add starts a new entry.
        LinkedList<TakeTask<T, ?>> list = sequenceMap.get(origin);

        sequenceMap.remove( origin );

        if( list.size() == 0)
        {
           threadMap.remove( origin.getThreadId() );
        }
        else
        {
           sequenceMap.put( list.getFirst(), list );
        }
    }

    public void clear() {
        sequenceMap.clear();
        threadMap.clear();
    }
}
