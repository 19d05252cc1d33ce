/*
 * Extends the in-memory SimpleSpace so that committed changes are copied to a file log, a cluster
 * peer, or both, as the SpaceConfig selects. start() decides once whether this node acts as
 * primary. With cluster backup it builds a ClusterReplicator and polls until that replicator
 * leaves INITIALIZING. With file backup, only a primary may replay the file log before replication
 * begins. Because the space registers itself as its own commit listener, each commit becomes a
 * BEGIN record, one add or remove record per entry, and an END record with a sync. Failover
 * callbacks record the new state and pass it to one optional outside listener, except in a remote
 * space, where they are dropped.
 */
package org.bririlio.space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bririlio.exception.InitializationException;
import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.replicator.ClusterReplicator;
import org.bririlio.replicator.FileReplicator;
import org.bririlio.replicator.record.AddRecord;
import org.bririlio.replicator.record.DataModelRecord;
import org.bririlio.replicator.record.Record;
import org.bririlio.replicator.record.RemoveRecord;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.Entry;
import org.bririlio.table.SimpleTable;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.MatchAllQuery;
import org.bririlio.thread.ContextId;
import org.bririlio.util.MicroLogger;

public class BackedSpace extends SimpleSpace implements FailoverStateListener, CommitListener
{

   public BackedSpace()
   {
      super();
   }

   public BackedSpace(SpaceConfig spaceConfig)
   {
      this(spaceConfig, null);
   }

   public BackedSpace(SpaceConfig spaceConfig,
                      CurrentTimeProvider currentTimeProvider)
   {
      super(spaceConfig, currentTimeProvider);
      // Registering itself here is what turns commit callbacks into replication records in
      // commitBegins, entryAdded and commitEnds.
      setCommitListener(this);

      log.trace("Creating BackedSpace. Config=$*", spaceConfig);
   }

   /**
    * Both replicators stay null unless start() enables the matching backup, and every write path
    * checks for null, so either one may be absent.
    */
   FileReplicator fileReplicator;
   ClusterReplicator clusterReplicator;
   static MicroLogger log = new MicroLogger(BackedSpace.class);
   /**
    * Moves to a new value only in failoverStateChangeAfter, and never in a remote space, where
    * that callback returns early.
    */
   FailoverState failoverState = FailoverState.INITIALIZING;
   /**
    * Set before any setup work runs, so a start() that throws still counts as started and a retry
    * is refused.
    */
   boolean started = false;
   /**
    * At most one outside listener; null means callbacks are only logged.
    */
   FailoverStateListener failoverListener = null;

   public void setFailoverStateListener(FailoverStateListener failoverListener)
   {
      this.failoverListener = failoverListener;
   }

   public boolean isStarted()
   {
      return started;
   }

   public void start() throws InitializationException
   {
      if (started)
      {
         throw new InitializationException("Space Already started");
      }

      started = true;

      // Without cluster backup the node is treated as primary.
      boolean primary = true;

      // set failover state or start recovery
      if (getSpaceConfig().isClusterBackup())
      {
         failoverState = FailoverState.INITIALIZING;
         try
         {
            // Any failure while building the replicator is wrapped, so start() reports only
            // InitializationException.
            clusterReplicator =
                new ClusterReplicator(getSpaceConfig(), this, this);
         } catch (Exception e)
         {
            throw new InitializationException(e);
         }

         // wait for clusterReplicator to initialize
         if (clusterReplicator.getState() == FailoverState.INITIALIZING)
         {
            log.info("Waiting for ClusterReplicator to initialize");
         }

         // Polls once a second and measures elapsed milliseconds against
         // getClusterRecoveryTimeout; with a timeout of 5000 it gives up after roughly five to six
         // seconds.
         long start = System.currentTimeMillis();
         while (clusterReplicator.getState() == FailoverState.INITIALIZING)
         {
            log.info("Waiting for clusterReplicator to initialize");
            try
            {
               // An interrupt is swallowed and the loop keeps polling; only the timeout ends the
               // wait.
               Thread.sleep(1000);
            } catch (InterruptedException e)
            {
               // do nothing
            }

            if (clusterReplicator.getState() != FailoverState.INITIALIZING)
            {
               break;
            }
            long now = System.currentTimeMillis();
            if (now - start > getSpaceConfig().getClusterRecoveryTimeout())
            {
               throw new InitializationException("RecoveryTimeout");
            }
         }

         log.info("ClusterReplicator is initialized with state $*",
                  clusterReplicator.getState());

         // Only PRIMARY counts here; BACKUP or any other settled state leaves primary false.
         primary = (clusterReplicator.getState() == FailoverState.PRIMARY);
      }

      if (getSpaceConfig().isFileBackup())
      {
         fileReplicator = new FileReplicator(getSpaceConfig());
         log.info("FileBackup primary=$* isFileRecover=$*",
                  primary,
                  getSpaceConfig().isFileRecover());

         // Only a primary with file recovery enabled replays the log into this space; every other
         // case calls noRecover.
         if (primary && getSpaceConfig().isFileRecover())
         {
            fileReplicator.recoverData(this);
         }
         else
         {
            fileReplicator.noRecover();
         }

         // Replication starts only after the recover-or-skip step, in both branches.
         fileReplicator.startReplication(this);
      }

      // A remote space takes this path even when it is not primary. The second check reads
      // failoverState again because only failoverStateChangeAfter updates it, and in a remote
      // space neither callback changes it.
      if (primary || getSpaceConfig().isRemoteSpace())
      {
         if (failoverState != FailoverState.PRIMARY)
         {
            failoverStateChangeBefore(failoverState, FailoverState.PRIMARY);
         }
         if (failoverState != FailoverState.PRIMARY)
         {
            failoverStateChangeAfter(failoverState, FailoverState.PRIMARY);
         }
      }

      log.info("Space Initial size: $*", this.size());
   }

   /**
    * started is not reset here, so this instance cannot be started again.
    */
   public void shutdown()
   {
      if (fileReplicator != null)
      {
         fileReplicator.stopReplication();
      }

      if (clusterReplicator != null)
      {
         clusterReplicator.stopReplication();
      }
   }

   @Override
   public void commitBegins()
   {
      // BEGIN is written to each replicator present, without a sync; the sync happens once per
      // commit, in commitEnds.
      Record record = new Record(new ContextId(), Record.Type.BEGIN);
      if (fileReplicator != null)
      {
         fileReplicator.write(record);
      }
      if (clusterReplicator != null)
      {
         clusterReplicator.write(record);
      }
   }

   @Override
   public void entryAdded(Entry<Object> newEntry)
   {
      String className = newEntry.getSpaceEntry().getClass().getName();
      Record record;
      // A removed entry is sent with only its class name and primary key, while a live entry also
      // carries its fields and update count.
      if (newEntry.isRemoved())
      {
         RemoveRecord remove = new RemoveRecord(className, newEntry.getPrimaryKey());
         record = new Record(new ContextId(), remove);
      }
      else
      {
         AddRecord add = new AddRecord(className, newEntry.getPrimaryKey(), newEntry.getFields());
         add.setUpdateCount(newEntry.getUpdateCount());
         record = new Record(new ContextId(), add);
      }

      if (fileReplicator != null)
      {
         fileReplicator.write(record);
      }
      if (clusterReplicator != null)
      {
         clusterReplicator.write(record);
      }
   }

   @Override
   public void commitEnds()
   {
      Record record = new Record(new ContextId(), Record.Type.END);
      if (fileReplicator != null)
      {
         fileReplicator.write(record);
         // Each replicator is synced after END is written.
         fileReplicator.sync();
      }

      if (clusterReplicator != null)
      {
         clusterReplicator.write(record);
         clusterReplicator.sync();
      }
   }

   @Override
   public void failoverStateChangeBefore(FailoverState before,
                                         FailoverState after)
   {
      if (getSpaceConfig().isRemoteSpace())
      {
         log.trace("failoverStateChangeBefore IGNORED  $* $*", before, after);
         return;
      }
      log.trace("failoverStateChangeBefore $* $*", before, after);
      if (failoverListener != null)
      {
         failoverListener.failoverStateChangeBefore(before, after);
      }
   }

   @Override
   public void failoverStateChangeAfter(FailoverState before,
                                        FailoverState after)
   {
      if (getSpaceConfig().isRemoteSpace())
      {
         log.trace("failoverStateChangeBefore IGNORED  $* $*", before, after);
         return;
      }
      log.trace("failoverStateChangeAfter $* $*", before, after);
      // The field is updated before the outside listener runs, so that listener sees the new value
      // through getFailoverState.
      this.failoverState = after;

      if (failoverListener != null)
      {
         failoverListener.failoverStateChangeAfter(before, after);
      }
   }

   public FailoverState getFailoverState()
   {
      return failoverState;
   }

   /**
    * Sends one snapshot of every entry in every table. It holds the read side of commitLock, so
    * the snapshot cannot interleave with anything that holds the write side.
    */
   @SuppressWarnings(value =
   {
      "unchecked", "rawtypes"
   })
   public void sendDataModelRecord()
   {
      // hold the commit read lock while collecting the entries
      commitLock.readLock().lock();
      try
      {
         List<Entry<?>> list = new ArrayList<Entry<?>>();
         for (Map.Entry<Class<?>, SimpleTable<?>> e : maps.entrySet())
         {
            SimpleTable t = e.getValue();
            MatchAllQuery<?> query = new MatchAllQuery(e.getKey());
            IndexedMap back = t.readMultipleBackEntries(query);
            for (Object entry : back.values())
            {
               list.add((Entry<?>) entry);
            }
         }
         // A null comparator means natural ordering, so each Entry must be Comparable or sort
         // throws ClassCastException.
         list.sort(null);
         DataModelRecord dataModelRecord = new DataModelRecord(list);
         Record record = new Record(new ContextId(), dataModelRecord);
         if (fileReplicator != null)
         {
            fileReplicator.write(record);
            fileReplicator.sync();
         }

         if (clusterReplicator != null)
         {
            clusterReplicator.write(record);
            clusterReplicator.sync();
         }

      } finally
      {
         commitLock.readLock().unlock();
      }

   }
}
