/*
 * Writes one property by invoking its one-argument setter method through reflection.
 */
package org.bririlio.specific;

import java.lang.reflect.Method;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.Setter;

public class MethodBasedSetter<T> implements Setter<T> {
    final Method method;
    final String name;

    public MethodBasedSetter(Method method, String name) {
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
    public void set(Object target, Object o) {
	try {
	    method.invoke(target, o);
	} catch (Exception e) {
	    throw new IllegalOperationException("Cant envoke " + name, e);
	}
    }

}
