/*
 * Reads and writes one public field by reflection and decides whether a value counts as null for
 * that column. The owning accessor sets the column index and the index type after construction.
 * The null test uses an optional null-value string, or else the primitive type's default value.
 */
package org.bririlio.specific;

import java.lang.reflect.Field;

import org.bririlio.annotation.IndexType;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.GetSetPair;

public class FieldBasedGetterSetter<T> extends GetSetPair<T> {

    Field field;
    IndexType indexType;
    String nullValue;
    int index;

    public FieldBasedGetterSetter(Field field) {
        this.field = field;
    }

    @Override
    public void set(Object target, Object value) {
        // Only IllegalAccessException is wrapped; a value of the wrong type makes Field.set throw
        // IllegalArgumentException, which passes through unchanged.
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalOperationException("Can not set field: "
                    + getName(), e);
        }
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public Object get(Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalOperationException("Can not get field: "
                    + getName(), e);
        }
    }

    @Override
    public IndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(IndexType indexType) {
        this.indexType = indexType;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    /**
     * A real null is always null. With a null-value string set, the value's toString is compared
     * to it. A reference-typed field counts only real null, and a primitive field counts its
     * type's default value as null.
     */
    @Override
    public boolean isNull(Object value) {
        if (value == null)
            return true;
        if (nullValue != null)
            return nullValue.equals(value.toString());

        if (!field.getType().isPrimitive())
            return (value == null);

        return isNullReturnType(value);
    }

    /**
     * These are never assigned, so they hold the Java defaults (zero, the zero char and false)
     * that isNullReturnType compares against.
     */
    private static byte nullByte;
    private static char nullChar;
    private static int nullInt;
    private static long nullLong;
    private static float nullFloat;
    private static double nullDouble;
    private static boolean nullBoolean;

    /**
     * The boxed value is compared with the boxed default through equals, so an int field holding 0
     * counts as null. Float and Double equals compare bit patterns, so -0.0 does not match the
     * default 0.0 and is not null.
     */
    boolean isNullReturnType(Object obj) {
        if (obj == null)
            return true;
        Class<?> clazz = field.getType();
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
        return field.getType();
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
