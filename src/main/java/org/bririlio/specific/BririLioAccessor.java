/*
 * Builds a column accessor for a class from its public getter and setter methods, then reads
 * annotations on the getters to pick the primary key, thread id and partition id columns and each
 * indexed getter's index type. All the work happens in load, which runs once from a constructor;
 * the getters below only return what it stored. MethodUtils pairs getters and setters that share a
 * name, and the name map lets an annotated getter be turned into its pair. The class-level
 * SpaceRecord annotation sets the local and updatable flags.
 */
package org.bririlio.specific;

import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;

import org.bririlio.annotation.IndexType;
import org.bririlio.annotation.Indexed;
import org.bririlio.annotation.PartitionId;
import org.bririlio.annotation.SpaceRecord;
import org.bririlio.annotation.ThreadId;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;

public class BririLioAccessor<T> implements Accessor<T> {

  /**
   * Pair for the getter marked as primary key; it stays null when annotations are ignored.
   */
  private GetSetPair<T> primaryKeyGetter;
  private GetSetPair<T> threadIdGetter;
  private GetSetPair<T> partitionIdGetter;
  private List<GetSetPair<T>> getSetPairs;
  /**
   * Pairs by property name, filled from getSetPairs in load before any annotation is read.
   */
  private TreeMap<String, GetSetPair<T>> getSetPairsByName = new TreeMap<String, GetSetPair<T>>();
  private Class<T> targetClass;
  private boolean localRecord;
  private boolean updatableRecord;

  public BririLioAccessor(Class<T> targetClass) {
    load(targetClass, false);
  }

  public BririLioAccessor(Class<T> targetClass, boolean ignoreAnnotations) {
    load(targetClass, ignoreAnnotations);
  }

  /**
   * With ignoreAnnotations true, load returns right after building the pairs, so no primary key is
   * required and the local and updatable flags stay false.
   */
  private void load(Class<T> targetClass, boolean ignoreAnnotations) {
    this.targetClass = targetClass;
    Class<?> partitionIdType = null;
    NullValueExtractor extractor = new BririLioNullValueExtractor();
    TreeMap<String, MethodBasedGetter<T>> getters = MethodUtils.scanGetters(targetClass, extractor);
    TreeMap<String, MethodBasedSetter<T>> setters = MethodUtils.scanSetters(targetClass);
    this.getSetPairs = MethodUtils.generateGetSetPairs(getters, setters);
    for (GetSetPair<T> pair : getSetPairs)
      getSetPairsByName.put(pair.getName(), pair);

    if (ignoreAnnotations)
      return;

    for (MethodBasedGetter<T> getter : getters.values()) {
      Indexed property = getter.getMethod().getAnnotation(Indexed.class);
      if (property != null) {
        // The index type is set on the getter object itself, and only for getters that carry
        // Indexed.
        getter.setIndexType(getIndexType(getter.getMethod()));
        if (property.primaryKey()) {
          // A second primary key, thread id or partition id getter throws instead of one of them
          // silently winning.
          if (primaryKeyGetter != null) {
            throw new IllegalArgumentException("Class " + targetClass + " has multiple primary keys.");
          }
          // The lookup is by the getter's name, so a getter with no matching setter finds no pair
          // here.
          primaryKeyGetter = getSetPairsByName.get(getter.getName());
        }
      }
      ThreadId threadId = getter.getMethod().getAnnotation(ThreadId.class);
      if (threadId != null) {
        if (threadIdGetter != null) {
          throw new IllegalArgumentException("Class " + targetClass + " has multiple ThreadId.");
        }
        threadIdGetter = getSetPairsByName.get(getter.getName());
      }
      PartitionId partitionId = getter.getMethod().getAnnotation(PartitionId.class);
      if (partitionId != null) {
        if (partitionIdGetter != null) {
          throw new IllegalArgumentException("Class " + targetClass + " has multiple partitionId.");
        }
        partitionIdGetter = getSetPairsByName.get(getter.getName());
        partitionIdType = getter.getReturnType();
      }
    }
    if (partitionIdType != null) {
      // The comparison is with the boxed Integer class, so a getter returning primitive int is
      // rejected as well.
      if (!Integer.class.equals(partitionIdType)) {
        throw new IllegalArgumentException("PartitionId is not Integer");
      }
    }
    if (primaryKeyGetter == null) {
      throw new IllegalArgumentException("No primary key defined for " + targetClass.getName());
    }
    localRecord = false;
    updatableRecord = false;
    if (targetClass.isAnnotationPresent(SpaceRecord.class)) {
      SpaceRecord annotation = targetClass.getAnnotation(SpaceRecord.class);
      localRecord = annotation.local();
      updatableRecord = annotation.updatable();
    }
  }

  @Override
  public GetSetPair<T> getPrimaryKeyGetSetPair() {
    return primaryKeyGetter;
  }

  @Override
  public GetSetPair<T> getThreadIdGetSetPair() {
    return threadIdGetter;
  }

  @Override
  public GetSetPair<T> getPartitionIdGetSetPair() {
    return partitionIdGetter;
  }

  @Override
  public List<GetSetPair<T>> getGetSetPairs() {
    return getSetPairs;
  }

  @Override
  public GetSetPair<T> getGetSetPair(String name) {
    return getSetPairsByName.get(name);
  }

  @Override
  public T getBlankObject() {
    return MethodUtils.getBlank(targetClass);
  }

  @Override
  public Class<T> getTargetClass() {
    return targetClass;
  }

  /**
   * NONE yields null, and AUTO or no annotation picks SORTED for a Comparable return type and
   * HASHED otherwise. Primitive types are never assignable to Comparable, so an AUTO getter
   * returning int gets HASHED while one returning Integer or String gets SORTED. An explicit
   * SORTED on a non-Comparable type throws; any other explicit type is returned as given.
   */
  protected IndexType getIndexType(Method method) {
    Indexed it = method.getAnnotation(Indexed.class);
    if (it != null && it.type() == IndexType.NONE)
      return null;
    if (it == null || it.type() == IndexType.AUTO) {
      if (Comparable.class.isAssignableFrom(method.getReturnType()))
        return IndexType.SORTED;
      return IndexType.HASHED;
    } else {
      if (it.type() == IndexType.SORTED && !Comparable.class.isAssignableFrom(method.getReturnType()))
        throw new IllegalOperationException("SORTED index on " + method.getName() + " is not Comparable");
    }
    return it.type();
  }

  @Override
  public boolean isLocalRecord() {
    return localRecord;
  }

  @Override
  public boolean isUpdatableRecord() {
    return updatableRecord;
  }

}
