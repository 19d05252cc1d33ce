/*
 * Checks how each AccessorGenerator builds an Accessor from a class: which getter/setter pairs or
 * fields become columns, which column is the primary key, partition or thread id, the index types,
 * and null markers. Kinds covers each index type and a null marker. NoKey, TwoKeys, IntPartition,
 * SortedObject and NullOnObject are shapes the annotation reader must refuse. Fields is read
 * through public fields, and Bridged has overrides that leave bridge methods. Giga carries
 * GigaSpaces annotations. Several tests also write and read objects through a SimpleSpace built
 * with the generator under test, to show the metadata works in queries.
 */
package org.bririlio.specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bririlio.annotation.IndexType;
import org.bririlio.annotation.Indexed;
import org.bririlio.annotation.NullValue;
import org.bririlio.annotation.PartitionId;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.model.Note;
import org.bririlio.model.Person;
import org.bririlio.space.AccessorGenerator;
import org.bririlio.space.SimpleSpace;
import org.bririlio.space.SpaceConfig;
import org.bririlio.specific.gigaspace.GigaSpaceAccessorGenerator;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.SimpleSqlQuery;
import org.junit.jupiter.api.Test;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceProperty;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.gigaspaces.metadata.index.SpaceIndexType;

/** Accessors from annotations, public fields, no annotations, and GigaSpaces annotations. */
class AccessorGeneratorsTest {

    /**
     * Each getter shows one index option. The count getter also has a null marker on a primitive
     * int.
     */
    public static class Kinds {
        private long key;
        private Object hashed;
        private Integer sorted;
        private String none;
        private int count;

        /**
         * No index type is given here. On this primitive long key the test expects HASHED.
         */
        @Indexed(primaryKey = true)
        public long getKey() {
            return key;
        }

        public void setKey(long key) {
            this.key = key;
        }

        @Indexed(type = IndexType.HASHED)
        public Object getHashed() {
            return hashed;
        }

        public void setHashed(Object hashed) {
            this.hashed = hashed;
        }

        @Indexed(type = IndexType.SORTED)
        public Integer getSorted() {
            return sorted;
        }

        public void setSorted(Integer sorted) {
            this.sorted = sorted;
        }

        @Indexed(type = IndexType.NONE)
        public String getNone() {
            return none;
        }

        public void setNone(String none) {
            this.none = none;
        }

        /**
         * The default index type is combined with the "-1" marker. A template with count -1
         * matches any count, while 0 stays a real value to match.
         */
        @Indexed
        @NullValue("-1")
        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * There is no primary key column, so both building an accessor and writing an instance through
     * a space fail with IllegalArgumentException.
     */
    public static class NoKey {
        public String getName() {
            return null;
        }

        public void setName(String name) {
        }
    }

    /**
     * Two getters claim the primary key, and the class is refused.
     */
    public static class TwoKeys extends NoKey {
        @Indexed(primaryKey = true)
        public String getA() {
            return null;
        }

        public void setA(String a) {
        }

        @Indexed(primaryKey = true)
        public String getB() {
            return null;
        }

        public void setB(String b) {
        }
    }

    /**
     * getB is overridden without an annotation, and a primitive int getter is marked as partition
     * id. The test expects IllegalArgumentException.
     */
    public static class IntPartition extends TwoKeys {
        @Override
        public String getB() {
            return null;
        }

        @PartitionId
        public int getPart() {
            return 0;
        }

        public void setPart(int part) {
        }
    }

    /**
     * A SORTED key of type Object is refused with IllegalOperationException, unlike the other bad
     * shapes.
     */
    public static class SortedObject extends NoKey {
        @Indexed(primaryKey = true, type = IndexType.SORTED)
        public Object getKey() {
            return null;
        }

        public void setKey(Object key) {
        }
    }

    /**
     * A NullValue marker on a String key is refused with IllegalArgumentException.
     */
    public static class NullOnObject extends NoKey {
        @Indexed(primaryKey = true)
        @NullValue("x")
        public String getKey() {
            return null;
        }

        public void setKey(String key) {
        }
    }

    /**
     * Only code, label and size count as columns. The static and the final field are left out, as
     * the unannotated names check shows.
     */
    public static class Fields {
        public static final String KIND = "fields";
        public final String fixed = "no column";
        public String code;
        public String label;
        public Integer size;
    }

    public static class Holder<V> {
        public Object getTag() {
            return null;
        }

        public void setValue(V value) {
        }
    }

    /** A covariant getter and a generic setter: each override leaves a bridge method. */
    public static class Bridged extends Holder<String> {
        private Integer id;
        private String tag;
        private String value;

        @Indexed(primaryKey = true)
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        /**
         * The covariant override returns String, and the accessor must report String for "tag"
         * with only one such column.
         */
        @Override
        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getValue() {
            return value;
        }

        /**
         * Overrides the generic setValue(V). The extra bridge method must not add a second "value"
         * column.
         */
        @Override
        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class Giga {
        private String id;
        private String name;
        private String note;
        private Integer route;
        private int level;

        @SpaceId
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @SpaceIndex(type = SpaceIndexType.BASIC)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @SpaceIndex(type = SpaceIndexType.NONE)
        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        /**
         * Routing makes route the partition column. EXTENDED maps to SORTED, just as BASIC on name
         * maps to HASHED and NONE gives no index.
         */
        @SpaceRouting
        @SpaceIndex(type = SpaceIndexType.EXTENDED)
        public Integer getRoute() {
            return route;
        }

        public void setRoute(Integer route) {
            this.route = route;
        }

        /**
         * -1 marks an unset level, so a template with level -1 does not filter on level.
         */
        @SpaceProperty(nullValue = "-1")
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * The space reads classes through the given generator, not the default one.
     */
    static SimpleSpace spaceWith(AccessorGenerator generator) {
        SpaceConfig config = new SpaceConfig();
        config.setAccessorGenerator(generator);
        return new SimpleSpace(config);
    }

    /**
     * Column names in accessor order. The tests compare them as exact lists.
     */
    static List<String> names(Accessor<?> accessor) {
        return accessor.getGetSetPairs().stream().map(p -> p.getName()).collect(Collectors.toList());
    }

    @Test
    void annotationsGiveKeyIndexesThreadAndPartitionIds() {
        Accessor<Person> person = new BririLioAccessorGenerator().newAccessor(Person.class);
        assertEquals("id", person.getPrimaryKeyGetSetPair().getName());
        assertEquals(IndexType.SORTED, person.getGetSetPair("name").getIndexType());
        assertNull(person.getGetSetPair("age").getIndexType(), "not annotated, not indexed");
        // Person has a partition column but no thread id column. Note's thread id column is
        // "user".
        assertEquals("partition", person.getPartitionIdGetSetPair().getName());
        assertNull(person.getThreadIdGetSetPair());
        assertEquals("user", new BririLioAccessor<>(Note.class).getThreadIdGetSetPair().getName());
        assertTrue(new BririLioAccessor<>(Note.Local.class).isLocalRecord());
        assertTrue(new BririLioAccessor<>(Note.Updatable.class).isUpdatableRecord());
        assertFalse(person.isLocalRecord() || person.isUpdatableRecord());

        Accessor<Kinds> kinds = new BririLioAccessor<>(Kinds.class);
        assertEquals(IndexType.HASHED, kinds.getPrimaryKeyGetSetPair().getIndexType(), "AUTO on a primitive");
        assertEquals(IndexType.HASHED, kinds.getGetSetPair("hashed").getIndexType());
        assertEquals(IndexType.SORTED, kinds.getGetSetPair("sorted").getIndexType());
        assertNull(kinds.getGetSetPair("none").getIndexType());
        // For count, -1 is its marker and counts as null, and 0 does not. The key has no marker,
        // so its primitive default 0L counts as null.
        assertTrue(kinds.getGetSetPair("count").isNull(-1));
        assertFalse(kinds.getGetSetPair("count").isNull(0));
        assertTrue(kinds.getPrimaryKeyGetSetPair().isNull(0L), "a primitive without a marker: its default");

        Accessor<Bridged> bridged = new BririLioAccessor<>(Bridged.class);
        // The bridge methods from Bridged add no extra columns.
        assertEquals(Arrays.asList("id", "tag", "value"), names(bridged));
        assertEquals(String.class, bridged.getGetSetPair("tag").getReturnType());
    }

    @Test
    void badAnnotationsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new BririLioAccessor<>(NoKey.class));
        assertThrows(IllegalArgumentException.class, () -> new BririLioAccessor<>(TwoKeys.class));
        assertThrows(IllegalArgumentException.class, () -> new BririLioAccessor<>(IntPartition.class));
        assertThrows(IllegalOperationException.class, () -> new BririLioAccessor<>(SortedObject.class));
        assertThrows(IllegalArgumentException.class, () -> new BririLioAccessor<>(NullOnObject.class));
        assertThrows(IllegalArgumentException.class, () -> spaceWith(new BririLioAccessorGenerator()).write(new NoKey()));
    }

    @Test
    void nullMarkerColumnsMatchAnythingInATemplate() {
        // Trace: a has count 5 and b has count 0. A template with count -1 and key 0L treats both
        // as null, so it matches both rows. With count 0 it matches only b, whose key is 2.
        SimpleSpace space = spaceWith(new BririLioAccessorGenerator());
        Kinds a = new Kinds();
        a.setKey(1);
        a.setCount(5);
        Kinds b = new Kinds();
        b.setKey(2);
        b.setCount(0);
        space.write(a);
        space.write(b);
        space.commit();
        Kinds template = new Kinds();
        template.setCount(-1);
        assertEquals(2, space.readMultiple(template).size());
        template.setCount(0);
        assertEquals(2, space.read(template).getKey());
    }

    @Test
    void publicFieldsMakeAnAccessorTheFirstBeingTheKey() {
        // The first public field, code, becomes the key, and the Integer size gets SORTED. Built
        // with argument 1, the generator leaves label without an index.
        Accessor<Fields> fields = new FieldBasedAccessorGenerator().newAccessor(Fields.class);
        assertEquals("code", fields.getPrimaryKeyGetSetPair().getName());
        assertEquals(IndexType.SORTED, fields.getGetSetPair("size").getIndexType());
        assertNull(new FieldBasedAccessorGenerator(1).newAccessor(Fields.class).getGetSetPair("label").getIndexType());

        SimpleSpace space = spaceWith(new FieldBasedAccessorGenerator());
        Fields f = new Fields();
        f.code = "c1";
        f.label = "first";
        f.size = 3;
        space.write(f);
        space.commit();
        assertEquals("first", space.readById(Fields.class, "c1").label);
        Fields template = new Fields();
        template.size = 3;
        assertEquals("c1", space.read(template).code);
        // The class is named by its binary name with "$". LIKE 'fi%' matches "first".
        assertEquals("c1", space.read(new SimpleSqlQuery<>(
                "SELECT * FROM org.bririlio.specific.AccessorGeneratorsTest$Fields WHERE label LIKE 'fi%'", Fields.class)).code);
    }

    @Test
    void unannotatedAccessorIgnoresAnnotationsAndFallsBackToFields() {
        // Annotations are ignored: there is no key and no index. Every Person getter/setter pair
        // becomes a column, including partition.
        Accessor<Person> person = new UnannotatedAccessorGenerator().newAccessor(Person.class);
        assertNull(person.getPrimaryKeyGetSetPair());
        assertNull(person.getGetSetPair("name").getIndexType());
        assertEquals(Arrays.asList("age", "birth", "city", "id", "name", "partition"), names(person));
        // Fields has no getters, so the public fields become the columns.
        assertEquals(Arrays.asList("code", "label", "size"), names(new UnannotatedAccessorGenerator().newAccessor(Fields.class)));
    }

    @Test
    void gigaSpacesAnnotationsAreReadByName() {
        Accessor<Giga> giga = new GigaSpaceAccessorGenerator().newAccessor(Giga.class);
        assertEquals("id", giga.getPrimaryKeyGetSetPair().getName());
        assertEquals(IndexType.HASHED, giga.getGetSetPair("name").getIndexType());
        assertNull(giga.getGetSetPair("note").getIndexType());
        assertEquals(IndexType.SORTED, giga.getGetSetPair("route").getIndexType());
        assertEquals("route", giga.getPartitionIdGetSetPair().getName());
        assertTrue(giga.getGetSetPair("level").isNull(-1));
        // Person has no @SpaceId, so the GigaSpaces generator refuses it.
        assertThrows(IllegalArgumentException.class, () -> new GigaSpaceAccessorGenerator().newAccessor(Person.class));

        SimpleSpace space = spaceWith(new GigaSpaceAccessorGenerator());
        Giga g = new Giga();
        g.setId("g1");
        g.setName("alpha");
        g.setLevel(2);
        space.write(g);
        space.commit();
        // The id is null and level holds the -1 marker, so only name "alpha" constrains the match,
        // and it finds g1.
        Giga template = new Giga();
        template.setName("alpha");
        template.setLevel(-1);
        assertEquals("g1", space.read(template).getId());
        assertEquals(2, space.readById(Giga.class, "g1").getLevel());
    }
}
