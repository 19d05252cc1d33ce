/*
 * Wraps one BririLio and returns each call's result straight from it, with no checks, locking or
 * copying of its own. getSpaceInstanceId is the one exception: it returns the id given to the
 * constructor when there is one, and otherwise asks the wrapped space. Subclasses such as
 * ControlledFailoverBririLio build on this class by overriding only the methods they change.
 */
package org.bririlio.space;

import java.util.List;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.query.TableQuery;
import org.bririlio.util.UniqueId;

/**
 * Forwards every BririLio call unchanged to the wrapped space, so subclasses override only the
 * calls they change. The instance id is the only value this class can answer itself.
 */
public class BririLioDelegator implements BririLio
{
   /**
    * Never reassigned. A null space is stored as given, and every forwarded call would then throw
    * NullPointerException.
    */
   private final BririLio delegate;
   /**
    * null means no override, so the delegate's own id is reported.
    */
   private final UniqueId spaceId;

   /**
    * Leaves spaceId null, so the instance id always comes from the delegate.
    */
   public BririLioDelegator(BririLio space)
   {
      this.delegate = space;
      this.spaceId = null;
   }

   /**
    * Passing a null spaceId here behaves exactly like the one-argument constructor.
    */
   public BririLioDelegator(BririLio space, UniqueId spaceId)
   {
      this.delegate = space;
      this.spaceId = spaceId;
   }

   /**
    * Transaction boundaries belong to the delegate; this class keeps no transaction state of its
    * own.
    */
   @Override
   public void commit()
   {
      delegate.commit();
   }

   @Override
   public void rollback()
   {
      delegate.rollback();
   }

   @Override
   public <T> void write(T object)
   {
      delegate.write(object);
   }

   @Override
   public <T> T take(TableQuery<T> query)
   {
      return delegate.take(query);
   }

   /**
    * The timeout is passed on unchanged, and the caller's thread blocks inside the delegate for
    * the whole wait.
    */
   @Override
   public <T> T take(TableQuery<T> query, long timeout)
   {
      return delegate.take(query, timeout);
   }

   @Override
   public <T> List<T> takeMultiple(TableQuery<T> query)
   {
      return delegate.takeMultiple(query);
   }

   @Override
   public <T> T read(TableQuery<T> query)
   {
      return delegate.read(query);
   }

   @Override
   public <T> T getNextMessage(TableQuery<T> query)
   {
      return delegate.getNextMessage(query);
   }

   @Override
   public <T> T getNextMessage(TableQuery<T> query, long timeout)
   {
      return delegate.getNextMessage(query, timeout);
   }

   @Override
   public <T> List<T> readMultiple(TableQuery<T> query)
   {
      return delegate.readMultiple(query);
   }

   @Override
   public <T> T take(T templateObject)
   {
      return delegate.take(templateObject);
   }

   @Override
   public <T> T take(T templateObject, long timeout)
   {
      return delegate.take(templateObject, timeout);
   }

   @Override
   public <T> List<T> takeMultiple(T templateObject)
   {
      return delegate.takeMultiple(templateObject);
   }

   @Override
   public <T> T read(T templateObject)
   {
      return delegate.read(templateObject);
   }

   @Override
   public <T> T getNextMessage(T templateObject)
   {
      return delegate.getNextMessage(templateObject);
   }

   /**
    * As with take, any waiting for a message happens inside the delegate on the caller's thread.
    */
   @Override
   public <T> T getNextMessage(T templateObject, long timeout)
   {
      return delegate.getNextMessage(templateObject, timeout);
   }

   @Override
   public <T> List<T> readMultiple(T templateObject)
   {
      return delegate.readMultiple(templateObject);
   }

   /**
    * maxEntries is not checked here; zero or negative values reach the delegate as they are.
    */
   @Override
   public <T> List<T> readMultiple(T templateObject, int maxEntries)
   {
      return delegate.readMultiple(templateObject, maxEntries);
   }

   @Override
   public <T> T readById(Class<T> tableClass, Object primaryKey)
   {
      return delegate.readById(tableClass, primaryKey);
   }

   @Override
   public <T> T takeById(Class<T> tableClass, Object primaryKey)
   {
      return delegate.takeById(tableClass, primaryKey);
   }

   @Override
   public <T> T readByIdOf(T initializedObject)
   {
      return delegate.readByIdOf(initializedObject);
   }

   @Override
   public <T> T takeByIdOf(T initializedObject)
   {
      return delegate.takeByIdOf(initializedObject);
   }

   /**
    * Returns the delegate's list directly, without copying it or wrapping it.
    */
   @Override
   public List<Class<?>> getTableClasses()
   {
      return delegate.getTableClasses();
   }

   /**
    * Queues are registered on the delegate, so a queue registered through one wrapper is also
    * visible through another wrapper of the same space.
    */
   @Override
   public <T> void registerMessageQueue(TableQuery<T> query)
   {
      delegate.registerMessageQueue(query);
   }

   @Override
   public <T> void registerMessageQueue(T templateObject)
   {
      delegate.registerMessageQueue(templateObject);
   }

   @Override
   public <T> void unregisterMessageQueue(TableQuery<T> query)
   {
      delegate.unregisterMessageQueue(query);
   }

   @Override
   public <T> void unregisterMessageQueue(T templateObject)
   {
      delegate.unregisterMessageQueue(templateObject);
   }

   @Override
   public <T> List<TableQuery<T>> getRegisteredMessageQueueQueries(Class<T> clazz)
   {
      return delegate.getRegisteredMessageQueueQueries(clazz);
   }

   @Override
   public <T> int getMessageQueueSize(TableQuery<T> query)
   {
      return delegate.getMessageQueueSize(query);
   }

   /**
    * Clears the delegate's data directly; the wrapper holds none of its own.
    */
   @Override
   public <T> void clear(Class<T> clazz)
   {
      delegate.clear(clazz);
   }

   @Override
   public void clear()
   {
      delegate.clear();
   }

   @Override
   public <T> int size(Class<T> clazz)
   {
      return delegate.size(clazz);
   }

   @Override
   public int size()
   {
      return delegate.size();
   }

   @Override
   public AccessorGenerator getAccessorGenerator()
   {
      return delegate.getAccessorGenerator();
   }

   @Override
   public boolean isRemoteSpace()
   {
      return delegate.isRemoteSpace();
   }

   @Override
   public boolean isInterrupted()
   {
      return delegate.isInterrupted();
   }

   @Override
   public Integer getPartitionId()
   {
      return delegate.getPartitionId();
   }

   /**
    * With an id of X given to the constructor this returns X; with none, it returns whatever the
    * delegate reports.
    */
   @Override
   public UniqueId getSpaceInstanceId()
   {
      if (spaceId == null)
      {
         return delegate.getSpaceInstanceId();
      }
      return spaceId;
   }

   /**
    * The listener is attached to the delegate, so it receives the delegate's records rather than
    * anything specific to this wrapper.
    */
   @Override
   public void setSpaceRecordListener(SpaceRecordListener listener)
   {
      delegate.setSpaceRecordListener(listener);
   }

   @Override
   public CurrentTimeProvider getCurrentTimeProvider()
   {
      return delegate.getCurrentTimeProvider();
   }

}
