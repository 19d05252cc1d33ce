package org.bririlio.event;

import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.TableQuery;

/**
 * This class separates out an Accessor from a query. Also, some performance
 * tweaks are possible with the calculations of updatable and local records
 * 
 * @param <T> ThreadId type
 * @param <M> Message Type
 */
class TakeInterest<T, M> {
    /**
     * Query to perform the taking on
     */
    private final TableQuery<M> query;
    
    /** 
     * Handler to invoke when the message is delivered
     */
    private final TakeHandler<M> handler;
    
    /** 
     * Accessor associated with the query. Used to retrieve the threadId 
     * and to maintain information about the publish type message semantics
     */
    private final Accessor<M> accessor;
    
    /**
     * Performance cache of the take logic. Determines if a message
     * should be removed from the space when taken
     */
    private boolean performTake;
    
    /**
     * Performance cache of the take logic. Determines if a message
     * should have update merge semantics
     */
    private boolean mergeMessages;

    public TakeInterest(Accessor<M> accessor, TableQuery<M> query, TakeHandler<M> handler) {
        this.accessor = accessor;
        this.query = query;
        this.handler = handler;
        // Only records that are neither updatable nor local are removed from the space when taken.
        // Updatable records get merge semantics instead. Both flags are read once, at
        // construction.
        this.performTake = !accessor.isUpdatableRecord() && !accessor.isLocalRecord();
        this.mergeMessages = accessor.isUpdatableRecord();
    }

    public TableQuery<M> getQuery() {
        return query;
    }

    public TakeHandler<M> getHandler() {
        return handler;
    }

    @SuppressWarnings("unchecked")
    public T getThreadId(M message) {
        // The cast is unchecked. TakeManager.register compares the getter's return type with its
        // thread id type before creating an interest.
        return (T)accessor.getThreadIdGetSetPair().get(message);
    }

    public boolean isPerformTake() {
        return performTake;
    }

    public boolean isMergeMessages() {
        return mergeMessages;
    }

    public Accessor<M> getAccessor() {
        return accessor;
    }
}
