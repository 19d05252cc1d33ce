/*
 * Reads one property through its getter method by reflection and decides whether a value that was
 * read counts as null. MethodUtils.scanGetters creates it with the property name and the
 * null-value string from a NullValueExtractor, and BririLioAccessor later sets its index type from
 * annotations.
 */
package org.bririlio.specific;

import java.lang.reflect.Method;

import org.bririlio.annotation.IndexType;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.Getter;

public class MethodBasedGetter<T> implements Getter<T> {
    private final Method method;
    private final String name;
    private String nullValue;
    private IndexType indexType;

    public MethodBasedGetter(Method method, String name) {
	this.method = method;
	this.name = name;
    }

    public Method getMethod() {
	return method;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public IndexType getIndexType() {
	return indexType;
    }

    public void setIndexType(IndexType indexType) {
	this.indexType = indexType;
    }

    /**
     * A null target yields null without calling the method. Any failure, including an exception
     * thrown inside the getter, is rethrown as IllegalOperationException.
     */
    @Override
    public Object get(T target) {
	if (target == null)
	    return null;
	Object ret = null;
	try {
	    ret = method.invoke(target);
	} catch (Exception e) {
	    throw new IllegalOperationException("Cant envoke "
		    + method.getName(), e);
	}
	return ret;
    }

    public void setNullValue(String nullValue) {
	this.nullValue = nullValue;
    }

    /**
     * With a null-value string set, the value's toString is compared to it, so a primitive int
     * getter with the null value "-1" treats -1 as null. Otherwise a reference type counts only
     * real null, and a primitive type counts its default value as null.
     */
    @Override
    public boolean isNull(Object field) {
	if (field == null)
	    return true;
	if (nullValue != null)
	    return nullValue.equals(field.toString());

	if (!method.getReturnType().isPrimitive())
	    return (field == null);

	return isNullReturnType(field);
    }

    /**
     * These are left unassigned, so each holds its type's default value.
     */
    private static byte nullByte;
    private static char nullChar;
    private static int nullInt;
    private static long nullLong;
    private static float nullFloat;
    private static double nullDouble;
    private static boolean nullBoolean;

    boolean isNullReturnType(Object obj) {
	if (obj == null)
	    return true;
	Class<?> clazz = method.getReturnType();
	if (clazz == byte.class)
	    return obj.equals(nullByte);
	else if (clazz == char.class)
	    return obj.equals(nullChar);
	else if (clazz == int.class)
	    return obj.equals(nullInt);
	else if (clazz == long.class)
	    return obj.equals(nullLong);
	else if (clazz == float.class)
	    return obj.equals(nullFloat);
	else if (clazz == double.class)
	    return obj.equals(nullDouble);
	else if (clazz == boolean.class)
	    return obj.equals(nullBoolean);
	else
	    return false;
    }

    @Override
    public Class<?> getReturnType() {
	return method.getReturnType();
    }

}
