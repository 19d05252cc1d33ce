/*
 * Builds an accessor from a class's public non-static, non-final fields, with one column per
 * field. The constructor does all the work: it wraps each field, numbers it by its position, gives
 * an index type to the first indexedFieldCount fields and takes the first field as the primary
 * key. There is never a thread id or partition id column, and the SpaceRecord annotation sets the
 * local and updatable flags.
 */
package org.bririlio.specific;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.bririlio.annotation.IndexType;
import org.bririlio.annotation.SpaceRecord;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;

/**
 * Use public fields in a POJO to generate an Accessor
 * 
 */
public class FieldBasedAccessor<T> implements Accessor<T> {

    private GetSetPair<T> primaryKeyGetter;
    private List<GetSetPair<T>> getSetPairs = new ArrayList<GetSetPair<T>>();
    private TreeMap<String, GetSetPair<T>> getSetPairsByName = new TreeMap<String, GetSetPair<T>>();
    private Class<T> targetClass;
    private boolean localRecord;
    private boolean updatableRecord;

    public FieldBasedAccessor(Class<T> targetClass, int indexedFieldCount) {
	this.targetClass = targetClass;
	// getFields returns only public fields, in no guaranteed order, so column indexes and the
	// chosen primary key follow that order. Static and final fields are no columns.
	for (Field field : targetClass.getFields()) {
	    if (!Modifier.isFinal(field.getModifiers())
		    && !Modifier.isStatic(field.getModifiers())) {
		FieldBasedGetterSetter<T> pair = new FieldBasedGetterSetter<T>(
			field);
		// Only the first indexedFieldCount columns get an index type; the later ones keep null.
		// With a count of 2 and fields a, b and c, only a and b are indexed, and with 0 none are.
		if (getSetPairs.size() < indexedFieldCount)
		    pair.setIndexType(getIndexType(field));
		if (primaryKeyGetter == null)
		    primaryKeyGetter = pair;
		// The column index is taken before the add, so the first field gets 0 and each index
		// equals the field's position in getSetPairs.
		pair.setIndex(getSetPairs.size());
		getSetPairsByName.put(pair.getName(), pair);
		getSetPairs.add(pair);
	    }
	}
	// Reached only when the class has no public instance fields that can be set.
	if (primaryKeyGetter == null) {
	    throw new IllegalArgumentException("No primary key defined for "
		    + targetClass);
	}
	localRecord = false;
	updatableRecord = false;
	if (targetClass.isAnnotationPresent(SpaceRecord.class)) {
	    SpaceRecord annotation = targetClass
		    .getAnnotation(SpaceRecord.class);
	    localRecord = annotation.local();
	    updatableRecord = annotation.updatable();
	}
    }

    @Override
    public GetSetPair<T> getPrimaryKeyGetSetPair() {
	return primaryKeyGetter;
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
     * Primitive field types such as int are not assignable to Comparable, so they get HASHED.
     */
    protected IndexType getIndexType(Field field) {
	if (Comparable.class.isAssignableFrom(field.getType()))
	    return IndexType.SORTED;
	return IndexType.HASHED;
    }

    /**
     * Field-based records have no thread id or partition id column, so both getters return null.
     */
    @Override
    public GetSetPair<T> getThreadIdGetSetPair() {
	return null;
    }

    @Override
    public GetSetPair<T> getPartitionIdGetSetPair() {
	return null;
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
