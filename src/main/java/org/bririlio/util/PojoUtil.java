/*
 * Provides reflection helpers for POJOs: copying values, filling an object from Properties,
 * turning a string into a value of a given class, matching templates against indexed fields,
 * comparing primary keys and a short toString. match uses the annotation-aware AccessorCache,
 * while copy(T) and the column lookups use the unannotated one. read(Class, Properties) builds a
 * fresh BririLioAccessor on each call and converts each value through createObjectFromString.
 */
package org.bririlio.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.bririlio.specific.MethodBasedGetter;
import org.bririlio.specific.MethodBasedSetter;
import org.bririlio.specific.MethodUtils;
import org.bririlio.specific.BririLioAccessor;
import org.bririlio.specific.BririLioAccessorGenerator;
import org.bririlio.specific.BririLioNullValueExtractor;
import org.bririlio.specific.NullValueExtractor;
import org.bririlio.specific.UnannotatedAccessorGenerator;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.Setter;

/**
 * Utility methods to get data from properties file into a POJO. Here is an
 * example configuration from properties file:
 * 
 * conn.driver=org.postgresql.Driver
 */
public class PojoUtil {

    static final MicroLogger log = new MicroLogger(PojoUtil.class);

    /**
     * Very simply make new T and copy all fields to new object. Using
     * unannotated table accessor
     * 
     * 
     * @return new T with all the fields from input.
     */

    public static <T> T copy(T from) {
        // The accessor is chosen by the runtime class of from. Each pair's value is read from from
        // and set on the blank object without conversion.
        Accessor<T> accessor = getUnannotateAccessor((Class<T>) from.getClass());
        T to = accessor.getBlankObject();
        for (GetSetPair<T> p : accessor.getGetSetPairs()) {
            Object o = p.get(from);
            p.set(to, o);
        }
        return to;
    }

    /**
     * Matches properties by name across two possibly different classes. A property is copied only
     * when from has a getter, to has both a setter and a getter, and to's getter type is
     * assignable from from's. Example: an Integer getter on from with a Number getter on to
     * copies, but the reverse is skipped without a message.
     */
    public static void copy(Object from, Object to) {
        NullValueExtractor extractor = new BririLioNullValueExtractor();
        TreeMap<String, MethodBasedGetter<Object>> getters = MethodUtils.scanGetters((Class<Object>) from.getClass(), extractor);
        TreeMap<String, MethodBasedSetter<Object>> setters = MethodUtils.scanSetters((Class<Object>) to.getClass());
        TreeMap<String, MethodBasedGetter<Object>> toGetters = MethodUtils.scanGetters((Class<Object>) to.getClass(), extractor);
        for (String key : getters.keySet()) {
            Setter<Object> setter = setters.get(key);
            if (setter == null)
                continue;
            Getter<Object> toGetter = toGetters.get(key);
            if (toGetter == null)
                continue;
            Getter<Object> getter = getters.get(key);
            Object o = getter.get(from);
            if (toGetter.getReturnType().isAssignableFrom(getter.getReturnType())) {
                setter.set(to, o);
            } 
        }
    }

    /*
     * Very simply read POJO T from a property file supplied as a resource in
     * the class path.
     * 
     * 
     * @return new T with all the fields populated from the property file.
     */
    public static <T> T read(Class<T> clazz, String resource) {
        Properties prop = new Properties();
        // A missing resource gives a null stream, and the method then returns null rather than a
        // blank object.
        InputStream inputStream = clazz.getClassLoader().getResourceAsStream(resource);
        if (inputStream != null) {
            try (InputStream in = inputStream) {
                log.debug("Loading $* from $*", clazz.getName(), resource);
                // A read failure is only logged, and the object is still built from whatever prop
                // holds.
                prop.load(inputStream);
            } catch (IOException e) {
                log.error("Can not read POJO from resource $*", e, resource);
            }
            return read(clazz, prop);
        }
        return null;
    }

    public static <T> T read(Class<T> clazz, Properties properties) {
        // Property keys are looked up by each pair's name. Missing keys and values that convert to
        // null, such as blank strings, leave that field as the blank object has it.
        BririLioAccessor<T> accessor = new BririLioAccessor<>(clazz, true);
        T ret = accessor.getBlankObject();
        for (GetSetPair<T> p : accessor.getGetSetPairs()) {
            String str = properties.getProperty(p.getName());
            if (str == null) {
                log.debug("Can not get property $*", p.getName());
                continue;
            }
            Object o = createObjectFromString(str, p.getReturnType());
            if (o == null)
                continue;
            p.set(ret, o);
        }
        return ret;
    }

    /**
     * Blank text gives null. Enums take the exact constant name (Enum.valueOf throws on an unknown
     * name). Strings are returned trimmed, and char keeps only the first character. Primitive int,
     * long, boolean and double use their valueOf parsers; Boolean.valueOf gives false for anything
     * but "true" in any case. Boxed types such as Integer are not matched here and reach the
     * String-constructor search below.
     */
    public static <T> T createObjectFromString(String property, Class<T> clazz) {
        String trimmed = property.trim();
        if (trimmed.length() == 0)
            return null;
        if (Enum.class.isAssignableFrom(clazz)) {
            return (T) Enum.valueOf((Class<Enum>) clazz, trimmed);
        }

        if (clazz == String.class) {
            return (T) trimmed;
        }

        if (clazz == char.class)
            return (T) Character.valueOf(trimmed.charAt(0));
        if (clazz == int.class)
            return (T) Integer.valueOf(trimmed);
        if (clazz == long.class)
            return (T) Long.valueOf(trimmed);
        if (clazz == boolean.class)
            return (T) Boolean.valueOf(trimmed);
        if (clazz == double.class)
            return (T) Double.valueOf(trimmed);

        if (clazz.equals(Pattern.class)) {
            return (T) Pattern.compile(trimmed);
        }
        /*
         * Trying construct new object using String.
         */
        Constructor<?>[] cs = clazz.getConstructors();
        for (Constructor<?> c : cs) {
            // A constructor is tried only if its modifiers are exactly public and its single
            // parameter accepts a String. The first one that succeeds wins, and a failing one is
            // logged before the search moves on.
            if (c.getDeclaringClass() == clazz && c.getModifiers() == Modifier.PUBLIC) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 1) {
                    Class<?> p = types[0];
                    if (p.isAssignableFrom(String.class)) {
                        try {
                            return (T) c.newInstance(trimmed);
                        } catch (Exception e) {
                            log.warn("Can not create $* from String", e, trimmed);
                        }
                    }
                }
            }
        }
        log.info("Can not create object $* from String $*", clazz.getName(), trimmed);
        // As a last resort the text is treated as a class name and an instance from its public
        // no-arg constructor is returned; for example "java.util.ArrayList" yields an empty list.
        // The result is cast to T without a check, and null comes back when this also fails.
        return (T) createObject(trimmed);
    }

    public static Object createObject(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            log.warn("Can find class $0", e, className);
            return null;
        }
        Constructor<?>[] cs = clazz.getConstructors();

        for (Constructor<?> c : cs) {
            if (c.getDeclaringClass() == clazz && c.getModifiers() == Modifier.PUBLIC) {
                Class<?>[] paramTypes = c.getParameterTypes();
                if (paramTypes.length == 0) {

                    try {
                        return c.newInstance();
                    } catch (Exception e) {
                        log.warn("Can find make new instance $0", e, className);
                    }
                }
            }
        }

        return null;
    }

    final static AccessorCache accessorCache = new AccessorCache(new BririLioAccessorGenerator());

    static public <T> boolean match(T template, T object) {

        Accessor<T> templateAccessor = (Accessor<T>) accessorCache.get(template.getClass());
        return match(template, object, templateAccessor);
    }

    /**
     * A template value the getter calls null means "any value". Otherwise the object's value must
     * be non-null, and a set field with no index type throws. HASHED fields compare with equals,
     * SORTED fields with compareTo == 0, and other index types always match. A template with only
     * one indexed field set therefore matches every object with an equal value there.
     */
    static public <T> boolean match(T template, T object, Accessor<T> templateAccessor) {
        for (GetSetPair<T> getSetPair : templateAccessor.getGetSetPairs()) {
            Getter<T> getter = getSetPair;
            Object templateValue = getter.get(template);
            Object objectValue = getter.get(object);

            if (getter.isNull(templateValue)) {
                continue;
            }
            if (getter.isNull(objectValue)) {
                return false;
            }
            if (getter.getIndexType() == null) {
                if (getter.isNull(getter.get(template)) == false) {
                    throw new RuntimeException("Non indexed field set in template");
                }
                continue;
            }
            switch (getter.getIndexType()) {
            case HASHED:
                if (templateValue.equals(objectValue) == false) {
                    return false;
                }
                break;
            case SORTED:
                if (((Comparable) templateValue).compareTo((Comparable) objectValue) != 0) {
                    return false;
                }
                break;
            default:
                break;

            }

        }
        return true;
    }

    static public <T> boolean keyEquals(T o1, T o2, Accessor<T> tableAccessor) {
        Getter<T> getter = tableAccessor.getPrimaryKeyGetSetPair();
        Object o1Key = getter.get(o1);
        Object o2Key = getter.get(o2);

        // Only HASHED and SORTED keys can be equal; any other index type returns false even for
        // identical keys.
        switch (getter.getIndexType()) {
        case HASHED:
            return o1Key.equals(o2Key);

        case SORTED:
            return ((Comparable<Object>) o1Key).compareTo(o2Key) == 0;
        }
        return false;
    }

    static final AccessorCache unannotatedAccessorCache = new AccessorCache(new UnannotatedAccessorGenerator());

    public static <T> Accessor<T> getUnannotateAccessor(Class<T> tableClass) {
        return unannotatedAccessorCache.get(tableClass);
    }

    public static <T> GetSetPair<T> getColumnGetSetPair(Class<T> tableClass, String columnName) {
        return getUnannotateAccessor(tableClass).getGetSetPair(columnName);
    }

    public static <T> Class<?> getColumnClass(Class<T> tableClass, String columnName) {
        GetSetPair<T> pair = getUnannotateAccessor(tableClass).getGetSetPair(columnName);
        if (pair == null)
            return null;
        // Returns null when the class has no column of that name.
        return pair.getReturnType();
    }

    public static String formatShort(Object object) {
        if (object == null)
            return "null";
        // SHORT_PREFIX_STYLE prints the simple class name, and fields holding null are left out.
        // For example, name "Ann" with a null age gives "Person[name=Ann]". If a field can't be
        // read, the default accept rule decides.
        ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE) {
            @Override
            protected boolean accept(Field field) {
                try {
                    return super.accept(field) && field.get(object) != null;
                } catch (IllegalAccessException e) {
                    return super.accept(field);
                }
            }
        };
        return builder.toString();
    }
}
