/*
 * Tracks two states: the delegate's, kept current by an inner listener registered in the
 * constructor, and the caller's override. A private method combines them into the reported state.
 * A change on either side becomes before and after events for this wrapper's own listeners, but
 * only when the combined state actually changes. Every update runs under failoverLock, so a
 * delegate callback and changeFailoveState cannot interleave. start and shutdown pass through to
 * the delegate, and shutdown first detaches the inner listener.
 */
package org.bririlio.space;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.util.MicroLogger;
import org.bririlio.util.UniqueId;

/**
 * Wraps a FailoverBririLio and lets the caller override its failover state. The reported state
 * combines the delegate's state with the override. Until changeFailoveState is called, the
 * override is INITIALIZING, so the wrapper reports INITIALIZING whatever the delegate does.
 */
public class ControlledFailoverBririLio extends BririLioDelegator implements
                                                                      FailoverBririLio,
                                                                      ChainableFailoverBririLio
{
   FailoverState failoverStateOverride;
   /**
    * Cached copy of the delegate's state, read once in the constructor and then updated only by
    * LocalFailoverStateListener under failoverLock.
    */
   FailoverState failoverStateDelegate;

   final FailoverBririLio failoverSpaceDelegate;
   final LocalFailoverStateListener listener;

   /**
    * Serializes override changes against delegate callbacks, so each combined before and after
    * value is computed from one consistent pair of states.
    */
   protected final Lock failoverLock = new ReentrantLock();
   /**
    * Copy-on-write lets listeners be added or removed while an event is firing without a
    * ConcurrentModificationException.
    */
   List<FailoverStateListener> listeners = new CopyOnWriteArrayList<>();
   MicroLogger log = new MicroLogger(ControlledFailoverBririLio.class);

   public ControlledFailoverBririLio(FailoverBririLio space)
   {
      this(space, null);
   }

   public ControlledFailoverBririLio(FailoverBririLio space,
                                       UniqueId spaceId)
   {
      super(space, spaceId);
      failoverStateOverride = FailoverState.INITIALIZING;
      failoverSpaceDelegate = space;
      listener = new LocalFailoverStateListener();
      // The listener is registered before the state is read, so a change that happens between
      // these two steps still reaches the listener.
      failoverSpaceDelegate.addFailoverStateListener(listener);
      failoverStateDelegate = failoverSpaceDelegate.getFailoverState();
   }

   /**
    * Check if the failoverSpaceDelegate is a ChainableFailoverBririLio
    * if so, then return the delegate of that. Otherwise, return the space
    * you are referencing. This allows users of multiple layers of FailoverMicroSpaces
    * to access the lowest level.
    */
   @Override
   public FailoverBririLio getBottomLevelFailoverBririLio()
   {
      // Recurses through chained wrappers; for a wrapper around a wrapper around space S, both
      // levels return S.
      if (failoverSpaceDelegate instanceof ChainableFailoverBririLio)
      {
         return ((ChainableFailoverBririLio) failoverSpaceDelegate).getBottomLevelFailoverBririLio();
      }
      return failoverSpaceDelegate;
   }

   @Override
   public FailoverState getFailoverState()
   {
      return getFailoverState(failoverStateDelegate, failoverStateOverride);
   }

   @Override
   public void addFailoverStateListener(FailoverStateListener failoverStateListener)
   {
      listeners.add(failoverStateListener);
   }

   @Override
   public void removeFailoverStateListener(FailoverStateListener failoverStateListener)
   {
      listeners.remove(failoverStateListener);
   }

   @Override
   public void start()
   {
      // start the underlying delegate
      this.failoverSpaceDelegate.start();
   }

   @Override
   public void shutdown()
   {
      failoverSpaceDelegate.removeFailoverStateListener(listener);

      // shutdown the underlying delegate
      this.failoverSpaceDelegate.shutdown();
   }

   /**
    * BACKUP override with INITIALIZING delegate gives INITIALIZING; BACKUP override with PRIMARY
    * delegate gives BACKUP; INITIALIZING override always gives INITIALIZING; PRIMARY override
    * gives the delegate's state unchanged.
    */
   private FailoverState getFailoverState(FailoverState underlyingState,
                                          FailoverState overrideState)
   {
      switch (overrideState)
      {
         case BACKUP:
            // if we are initializing, then have delegate always return initializing
            if (underlyingState == FailoverState.INITIALIZING)
            {
               return FailoverState.INITIALIZING;
            }
            return overrideState;
         case INITIALIZING:
            return overrideState;

         case PRIMARY:
            return underlyingState;
      }

      // should not get here
      return null;

   }

   /**
    * A listener that throws is logged and skipped, so the remaining listeners are still notified.
    */
   private void fireFailoverStateChangeBefore(FailoverState before,
                                              FailoverState after)
   {
      for (FailoverStateListener l : listeners)
      {
         try
         {
            l.failoverStateChangeBefore(before, after);
         } catch (Throwable e)
         {
            log.error("Failover Listener failed", e);
         }
      }
   }

   private void fireFailoverStateChangeAfter(FailoverState before,
                                             FailoverState after)
   {
      for (FailoverStateListener l : listeners)
      {
         try
         {
            l.failoverStateChangeAfter(before, after);
         } catch (Throwable e)
         {
            log.error("Failover Listener failed", e);
         }
      }
   }

   /**
    * INITIALIZING is refused, so once set the override can only move between PRIMARY and BACKUP.
    * For example, with the delegate in BACKUP and the override still INITIALIZING, changing to
    * PRIMARY reports BACKUP and fires INITIALIZING to BACKUP.
    */
   public void changeFailoveState(FailoverState newState)
   {
      if (newState == FailoverState.INITIALIZING)
      {
         throw new IllegalArgumentException("Can not change to INITIALIZING");
      }
      failoverLock.lock();
      try
      {
         FailoverState beforeOverride =
             getFailoverState(failoverStateDelegate, failoverStateOverride);

         FailoverState afterOverride =
             getFailoverState(failoverStateDelegate, newState);

         // With the delegate still INITIALIZING, switching the override to BACKUP leaves the
         // combined state INITIALIZING, so no event fires.
         if (beforeOverride != afterOverride)
         {
            fireFailoverStateChangeBefore(beforeOverride, afterOverride);
         }
         // Assigned between the two events, so before-listeners still read the old state through
         // getFailoverState and after-listeners read the new one.
         failoverStateOverride = newState;
         if (beforeOverride != afterOverride)
         {
            fireFailoverStateChangeAfter(beforeOverride, afterOverride);
         }
      } finally
      {
         failoverLock.unlock();
      }
   }

   private class LocalFailoverStateListener implements FailoverStateListener
   {
      @Override
      public void failoverStateChangeBefore(FailoverState before,
                                            FailoverState after)
      {
         failoverLock.lock();
         try
         {
            FailoverState beforeOverride =
                getFailoverState(before, failoverStateOverride);
            FailoverState afterOverride =
                getFailoverState(after, failoverStateOverride);

            if (beforeOverride != afterOverride)
            {
               fireFailoverStateChangeBefore(beforeOverride, afterOverride);
            }
            // Stored after the before-events fire, so those listeners still see the old combined
            // state.
            failoverStateDelegate = after;
         } finally
         {
            failoverLock.unlock();
         }
      }

      @Override
      public void failoverStateChangeAfter(FailoverState before,
                                           FailoverState after)
      {
         failoverLock.lock();
         try
         {
            // actually modify the state first
            failoverStateDelegate = after;

            // Computed from the callback arguments rather than the field, so the after-event still
            // fires even though the before callback already stored the new state.
            FailoverState beforeOverride =
                getFailoverState(before, failoverStateOverride);
            FailoverState afterOverride =
                getFailoverState(after, failoverStateOverride);

            if (beforeOverride != afterOverride)
            {
               fireFailoverStateChangeAfter(beforeOverride, afterOverride);
            }
         } finally
         {
            failoverLock.unlock();
         }
      }
   }
}
