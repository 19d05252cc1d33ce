package org.bririlio.space;

import java.util.List;

import org.bririlio.event.SpaceRecordListener;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.query.TableQuery;
import org.bririlio.transaction.Transactional;
import org.bririlio.util.UniqueId;

/**
 * Objects are written, then read or taken by query, by template object or by primary key. Take
 * removes what it returns. Per the timeout take's documentation, timeouts are in milliseconds and
 * null means nothing matched. Commit and rollback come from Transactional.
 */
public interface BririLio extends Transactional
{
   // the basic methods: read, take, and write
   <T> void write(T object);
   <T> T take(TableQuery<T> query);
   /**
    * Performs a take, blocking the take request for up to a specified
    * wait time if no matching object is immediately found.
    * If a matching entry is found during the wait time, it is removed
    * from the BririLio and then returned.
    * 
    * @param query the template to match.
    * @param timeout the maximum time to wait in milliseconds.
    * @return  a copy of the matching entry that was removed; <code>null</code> if
    * none found.
    */
   <T> T take(TableQuery<T> query, long timeout);

   <T> List<T> takeMultiple(TableQuery<T> query);
   <T> T read(TableQuery<T> query);
   <T> T getNextMessage(TableQuery<T> query);

   <T> T getNextMessage(TableQuery<T> query, long timeout);

   <T> List<T> readMultiple(TableQuery<T> query);

   <T> T take(T templateObject);

   <T> T take(T templateObject, long timeout);

   <T> List<T> takeMultiple(T templateObject);
   <T> T read(T templateObject);
   <T> T getNextMessage(T templateObject);
   <T> T getNextMessage(T templateObject, long timeout);
   <T> List<T> readMultiple(T templateObject);
   <T> List<T> readMultiple(T templateObject, int maxEntries);
   <T> T readById(Class<T> tableClass, Object primaryKey);
   <T> T takeById(Class<T> tableClass, Object primaryKey);
   <T> T readByIdOf(T initializedObject);
   <T> T takeByIdOf(T initializedObject);
   List<Class<?>> getTableClasses();
   <T> void registerMessageQueue(TableQuery<T> query);
   <T> void registerMessageQueue(T templateObject);

   <T> void unregisterMessageQueue(TableQuery<T> query);
   <T> void unregisterMessageQueue(T templateObject);
   <T> List<TableQuery<T>> getRegisteredMessageQueueQueries(Class<T> clazz);
   <T> int getMessageQueueSize(TableQuery<T> query);
   <T> void clear(Class<T> clazz);
   void clear();
   <T> int size(Class<T> clazz);
   int size();

   AccessorGenerator getAccessorGenerator();
   boolean isRemoteSpace();
   boolean isInterrupted();
   Integer getPartitionId();
   /**
    * A wrapper may report its own id in place of the wrapped space's.
    */
   UniqueId getSpaceInstanceId();
   
   void setSpaceRecordListener(SpaceRecordListener listener);
   CurrentTimeProvider getCurrentTimeProvider();
}
