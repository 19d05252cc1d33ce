/*
 * Reads the NullValue annotation on a getter to get the string that marks a null value for that
 * column.
 */
package org.bririlio.specific;

import java.lang.reflect.Method;

import org.bririlio.annotation.NullValue;

public class BririLioNullValueExtractor implements NullValueExtractor {

    @Override
    public String getNullValue(Method getMethod) {
	NullValue property = getMethod.getAnnotation(NullValue.class);
	if (property == null)
	    return null;

	// Only primitive getters may carry the annotation.
	if (!getMethod.getReturnType().isPrimitive())
	    throw new IllegalArgumentException(
		    "NullValue annotation is for primitive types.");

	// A null or "AUTO" value returns null, which leaves the getter to treat the type's default
	// value as null.
	if (property.value() != null && !"AUTO".equals(property.value()))
	    return property.value();

	return null;
    }
}
