/*
 * Reflection helpers that turn a class's public methods into named getters and setters, join them
 * into numbered column pairs and create empty instances. scanGetters and scanSetters each return a
 * map keyed by property name, and generateGetSetPairs takes both maps. getBlank needs a public
 * no-argument constructor.
 */
package org.bririlio.specific;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bririlio.exception.IllegalOperationException;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.Setter;

public class MethodUtils {

	/**
	 * Setters are walked in the TreeMap's sorted name order, so column indexes follow the
	 * alphabetical order of property names. A property needs both a setter and a getter: with
	 * getters age, id and name and setters id and name, only id (index 0) and name (index 1)
	 * become pairs. Object's getClass yields a class getter, which is dropped here because it has
	 * no setter.
	 */
	public static <T> List<GetSetPair<T>> generateGetSetPairs(
			TreeMap<String, MethodBasedGetter<T>> getters,
			TreeMap<String, MethodBasedSetter<T>> setters) {
		List<GetSetPair<T>> ret = new ArrayList<GetSetPair<T>>();
		for (Map.Entry<String, MethodBasedSetter<T>> mapEntry : setters
				.entrySet()) {
			Setter<T> setter = mapEntry.getValue();
			Getter<T> getter = getters.get(setter.getName());
			if (getter == null) {
				continue;
			}
			GetSetPair<T> pair = new GetSetPair<T>(getter, setter, ret.size());
			ret.add(pair);
		}
		return ret;
	}

	/**
	 * Maps property names to public instance getters; "getFoo" becomes "foo" and "isActive"
	 * becomes "active". Bridge methods the compiler adds for an override are skipped.
	 */
	public static <T> TreeMap<String, MethodBasedGetter<T>> scanGetters(
			Class<T> clazz, NullValueExtractor extractor) {
		TreeMap<String, MethodBasedGetter<T>> ret = new TreeMap<String, MethodBasedGetter<T>>();
		for (Method m : clazz.getMethods()) {
			String name = null;
			// A bare "get" or "is" is skipped. Only the first letter after the prefix is
			// lowercased, so getURL becomes uRL.
			if (m.getName().length() > 3 && m.getName().startsWith("get")) {
				name = m.getName().substring(3, 4).toLowerCase()
						+ m.getName().substring(4);
			} else if (m.getName().length() > 2 && m.getName().startsWith("is")) {
				name = m.getName().substring(2, 3).toLowerCase()
						+ m.getName().substring(3);
			}
			if (name != null) {
				Class<?> retClass = m.getReturnType();
				if (!void.class.equals(retClass)) {
					Class<?>[] pt = m.getParameterTypes();
					if (pt.length == 0) {
						int modifiers = m.getModifiers();
						if (Modifier.isPublic(modifiers)
								&& !Modifier.isStatic(modifiers) && !m.isBridge()) {
							MethodBasedGetter<T> getter = new MethodBasedGetter<T>(
									m, name);
							getter.setNullValue(extractor.getNullValue(m));
							// put returns any earlier entry under the same name, so having both
							// getFoo and isFoo, which both map to foo, throws.
							if (ret.put(getter.getName(), getter) != null) {
								throw new IllegalArgumentException("Getter "
										+ getter.getName() + " name clash");
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Maps property names to public instance void methods taking one argument, bridge methods
	 * aside.
	 */
	public static <T> TreeMap<String, MethodBasedSetter<T>> scanSetters(
			Class<T> clazz) {
		TreeMap<String, MethodBasedSetter<T>> ret = new TreeMap<String, MethodBasedSetter<T>>();
		for (Method m : clazz.getMethods()) {
			String name = null;
			if (m.getName().length() > 3 && m.getName().startsWith("set")) {
				name = m.getName().substring(3, 4).toLowerCase()
						+ m.getName().substring(4);
			}
			if (name != null) {
				Class<?> retClass = m.getReturnType();
				if (void.class.equals(retClass)) {
					Class<?>[] pt = m.getParameterTypes();
					if (pt.length == 1) {
						int modifiers = m.getModifiers();
						if (Modifier.isPublic(modifiers)
								&& !Modifier.isStatic(modifiers) && !m.isBridge()) {
							MethodBasedSetter<T> setter = new MethodBasedSetter<T>(
									m, name);
							// Overloads such as setFoo(int) and setFoo(String) share the name foo
							// and throw here.
							if (ret.put(setter.getName(), setter) != null) {
								throw new IllegalArgumentException("Setter "
										+ setter.getName() + " name clash");
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Any failure becomes IllegalOperationException, whether the public no-argument constructor is
	 * missing or it throws.
	 */
	public static <T> T getBlank(Class<T> targetClass) {
		try {
			Constructor<T> c = targetClass.getConstructor();
			return c.newInstance();
		} catch (Exception e) {
			throw new IllegalOperationException(
					"Class needs public constructor with no parameters: "
							+ targetClass, e);
		}
	}

}
