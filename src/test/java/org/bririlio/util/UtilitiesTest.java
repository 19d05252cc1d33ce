/*
 * Exercises four utilities. PojoUtil copies objects and properties, reads a POJO from a classpath
 * resource or a Properties object, and converts strings to typed values. UniqueId is checked for
 * its format, equality and ordering. MicroLogger.parse is checked for its $ placeholders.
 * Economical's unmodifiable wrappers are checked to wrap only once.
 */
package org.bririlio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bririlio.model.Dept;
import org.bririlio.model.Person;
import org.junit.jupiter.api.Test;

/** PojoUtil, UniqueId, MicroLogger and Economical. */
class UtilitiesTest {

    @Test
    void copyMakesANewObjectWithTheSameFields() {
        Person ann = new Person(1, "ann", 30, "Oslo");
        // The copy is a different object with the same fields, as toString shows.
        Person copy = PojoUtil.copy(ann);
        assertNotSame(ann, copy);
        assertEquals(ann.toString(), copy.toString());

        Dept dept = new Dept("d1", "Rome", true);
        // Only properties with the same name and type on both sides are copied. Dept's city
        // overwrites ann's, and ann's name is left alone.
        PojoUtil.copy(dept, ann);
        assertEquals("Rome", ann.getCity(), "same name and type: copied");
        assertEquals("ann", ann.getName(), "no such property in the source: kept");
    }

    @Test
    void readsAPojoFromAResourceOrProperties() {
        // The resource is read from the test classpath. A missing resource gives null, not an
        // exception.
        Person person = PojoUtil.read(Person.class, "person.properties");
        assertEquals(7, person.getId());
        assertEquals("ann", person.getName());
        assertEquals(30, person.getAge());
        assertNull(person.getCity(), "a blank value leaves the field alone");
        assertNull(PojoUtil.read(Person.class, "no-such.properties"));

        Properties properties = new Properties();
        properties.setProperty("code", "d9");
        properties.setProperty("open", "true");
        // The string values are converted to each property's type, such as "true" to a Boolean.
        Dept dept = PojoUtil.read(Dept.class, properties);
        assertEquals("d9", dept.getCode());
        assertEquals(true, dept.getOpen());
    }

    @Test
    void createsObjectsFromStrings() {
        // Surrounding whitespace is trimmed before parsing.
        assertEquals(42, (int) PojoUtil.createObjectFromString(" 42 ", int.class));
        assertEquals(42L, (long) PojoUtil.createObjectFromString("42", long.class));
        assertEquals(true, PojoUtil.createObjectFromString("TRUE", boolean.class));
        // Only "true", in any case, gives true, so "yes" gives false.
        assertEquals(false, PojoUtil.createObjectFromString("yes", boolean.class));
        assertEquals(2.5, PojoUtil.createObjectFromString("2.5", double.class));
        // A char takes the first character of the string.
        assertEquals('a', (char) PojoUtil.createObjectFromString("abc", char.class));
        assertEquals(TimeUnit.SECONDS, PojoUtil.createObjectFromString("SECONDS", TimeUnit.class));
        assertEquals("a+", PojoUtil.createObjectFromString("a+", Pattern.class).pattern());
        assertEquals(new BigDecimal("1.50"), PojoUtil.createObjectFromString("1.50", BigDecimal.class));
        // For an interface type the string names a class to instantiate, giving an empty ArrayList
        // here.
        assertEquals(new ArrayList<>(), PojoUtil.createObjectFromString("java.util.ArrayList", List.class));
        // A blank string gives null.
        assertNull(PojoUtil.createObjectFromString("  ", String.class));
        assertThrows(NumberFormatException.class, () -> PojoUtil.createObjectFromString("x", int.class));
        // An unknown enum constant name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PojoUtil.createObjectFromString("HOURLY", TimeUnit.class));
    }

    @Test
    void uniqueIdsAreUniqueAndShareTheSeed() {
        UniqueId first = new UniqueId();
        UniqueId second = new UniqueId();
        assertNotEquals(first, second);
        // The string form starts with the shared seed part and a dash, followed by four hex groups
        // in all.
        assertTrue(first.toString().startsWith(UniqueId.getSeedPart() + "-"));
        assertTrue(first.toString().matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"), first.toString());
        assertEquals(new UniqueId("x"), new UniqueId("x"));
        assertTrue(new UniqueId("a").compareTo(new UniqueId("b")) < 0);
        // Comparing with null gives Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, first.compareTo(null));
    }

    @Test
    void loggerPlaceholders() {
        // With args x and y, $1 gives y, $* here renders as x, and $$ gives a literal $.
        assertEquals("a y b x $", MicroLogger.parse("a $1 b $* $$", "x", "y"));
        assertEquals("x=1 y=2", MicroLogger.parse("x=$0 y=$1", 1, 2));
        // $5 is past the single argument and gives "array-error". The null argument itself renders
        // as "null".
        assertEquals("[array-error] null", MicroLogger.parse("[$5] $*", (Object) null));
        // An array argument, even a primitive one, renders as "{ [a]  [b] }" with each element
        // bracketed.
        assertEquals("{ [a]  [b] }", MicroLogger.parse("$*", (Object) new String[] { "a", "b" }));
        assertEquals("{ [1]  [2] }", MicroLogger.parse("$*", (Object) new int[] { 1, 2 }));
        // A null argument array gives "arg-error".
        assertEquals("arg-error", MicroLogger.parse("$*", (Object[]) null));
        // A $ followed by a letter, or at the end, is dropped. A null template gives an empty
        // string.
        assertEquals("ab", MicroLogger.parse("a$b$"));
        assertEquals("", MicroLogger.parse(null));
    }

    @Test
    void economicalWrapsOnce() {
        Map<String, String> map = new HashMap<>();
        Map<String, String> once = Economical.unmodifiableMap(map);
        assertNotSame(map, once);
        // Wrapping an already wrapped map returns it unchanged, and the same holds for lists.
        assertSame(once, Economical.unmodifiableMap(once));
        assertThrows(UnsupportedOperationException.class, () -> once.put("k", "v"));
        List<String> list = Economical.unmodifiableList(new ArrayList<>(Arrays.asList("a")));
        assertSame(list, Economical.unmodifiableList(list));
        // A null set is passed through as null.
        assertNull(Economical.unmodifiableSet(null));
    }
}
