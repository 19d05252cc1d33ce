/*
 * Runs SQL strings through SimpleSqlQuery against a SimpleSpace, which is refilled before each
 * test with five Person rows and two Dept rows. One test checks the id list each grammar form
 * returns. Another checks that malformed or mistyped queries are refused with
 * IllegalArgumentException. A third checks the text rendered in each SqlFormat, including
 * re-parsing canonical output. The keys helper turns results into ids in result order, so
 * ordering, ROWNUM and DISTINCT are checked exactly.
 */
package org.bririlio.table.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bririlio.model.Dept;
import org.bririlio.model.Person;
import org.bririlio.space.SimpleSpace;
import org.bririlio.table.query.sql.EntryComparator;
import org.bririlio.table.query.sql.LiteralValueType;
import org.bririlio.table.query.sql.Util;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SQL queries through a space and their renderings. */
class SimpleSqlQueryTest {

    /**
     * Prefix for Person queries; FROM names the class by its full name.
     */
    static final String P = "SELECT * FROM org.bririlio.model.Person";

    /**
     * JUnit 5 creates a new test instance for each method, so each test starts from an empty space
     * before data() runs.
     */
    final SimpleSpace space = new SimpleSpace();

    @BeforeEach
    void data() {
        // The rows are built for edge cases. Ages are 30, 40, 50, null and 30, and cities are
        // Oslo, Rome, Oslo, Bern and null. Person 4's name equals its city, person 5's name holds
        // an apostrophe, and only ann has a birth date.
        Person ann = new Person(1, "ann", 30, "Oslo");
        ann.setBirth(Util.parseDate("1990-01-01"));
        space.write(ann);
        space.write(new Person(2, "bob", 40, "Rome"));
        space.write(new Person(3, "cid", 50, "Oslo"));
        space.write(new Person(4, "Bern", null, "Bern"));
        space.write(new Person(5, "o'hara", 30, null));
        space.write(new Dept("d1", "Oslo", true));
        space.write(new Dept("d2", "Rome", false));
        // The writes become visible to queries only after commit.
        space.commit();
    }

    List<Integer> keys(String sql) {
        return space.readMultiple(new SimpleSqlQuery<>(sql, Person.class)).stream().map(Person::getId).collect(Collectors.toList());
    }

    @Test
    void callerReadsAndTakesBySql() {
        // build takes the table class from the FROM clause.
        SimpleSqlQuery<Person> query = SimpleSqlQuery.build(P + " WHERE city = 'Oslo' AND age > 35");
        assertEquals(Person.class, query.getTableClass());
        // Only cid (Oslo, 50) meets both conditions, and take then removes it.
        assertEquals(3, space.read(query).getId());
        assertEquals(3, space.take(query).getId());
        // takeMultiple removes both age-30 rows, 1 and 5. After the commit only 2 and 4 remain.
        assertEquals(Arrays.asList(1, 5), space.takeMultiple(new SimpleSqlQuery<>(P + " WHERE age = 30", Person.class))
                .stream().map(Person::getId).collect(Collectors.toList()));
        space.commit();
        assertEquals(Arrays.asList(2, 4), keys(P));
    }

    @Test
    void eachFormReturnsTheRightRows() {
        // Each case pairs a SQL string with its expected ids in result order. A null column never
        // satisfies a comparison against a value: age > -1 drops person 4. AND binds tighter than
        // OR, whichever side it is written on. LIKE 'b%' matches bob and Bern, so case is ignored
        // there. '?' matches one character, and '+' and '(' are literal. NOT IN over Dept cities
        // keeps Bern and the null city. In ORDER BY, name ASC puts Bern before ann, and null age
        // sorts last under DESC.
        Object[][] cases = {
            { P, Arrays.asList(1, 2, 3, 4, 5) },
            { P + " WHERE age = 30", Arrays.asList(1, 5) },
            { P + " WHERE age != 30", Arrays.asList(2, 3, 4) },
            { P + " WHERE age <> 30", Arrays.asList(2, 3, 4) },
            { P + " WHERE age < 40", Arrays.asList(1, 5) },
            { P + " WHERE age <= 40", Arrays.asList(1, 2, 5) },
            { P + " WHERE age > 40", Arrays.asList(3) },
            { P + " WHERE age >= 40", Arrays.asList(2, 3) },
            { P + " WHERE age > -1", Arrays.asList(1, 2, 3, 5) },
            { P + " WHERE name = 'bob'", Arrays.asList(2) },
            { P + " WHERE name != 'bob'", Arrays.asList(1, 3, 4, 5) },
            { P + " WHERE city = 'Oslo' AND age > 35 OR name = 'bob'", Arrays.asList(2, 3) },
            { P + " WHERE name = 'bob' OR city = 'Oslo' AND age > 35", Arrays.asList(2, 3) },
            { P + " WHERE city = 'Oslo' AND (age > 35 OR name = 'ann')", Arrays.asList(1, 3) },
            { P + " WHERE (city = 'Rome' OR city = 'Bern') AND (name = 'bob' OR name = 'Bern')", Arrays.asList(2, 4) },
            { P + " WHERE name LIKE 'b%'", Arrays.asList(2, 4) },
            { P + " WHERE name LIKE '?id'", Arrays.asList(3) },
            { P + " WHERE name NOT LIKE 'b%'", Arrays.asList(1, 3, 5) },
            { P + " WHERE name LIKE 'an+'", Arrays.asList() },
            { P + " WHERE name LIKE 'o(%'", Arrays.asList() },
            { P + " WHERE city IS NULL", Arrays.asList(5) },
            { P + " WHERE city IS NOT NULL", Arrays.asList(1, 2, 3, 4) },
            { P + " WHERE name IN ('ann', 'cid')", Arrays.asList(1, 3) },
            { P + " WHERE name NOT IN ('ann', 'cid')", Arrays.asList(2, 4, 5) },
            { P + " WHERE age IN (30, 50)", Arrays.asList(1, 3, 5) },
            { P + " WHERE city IN (SELECT city FROM org.bririlio.model.Dept WHERE open = TRUE)", Arrays.asList(1, 3) },
            { P + " WHERE city NOT IN (SELECT city FROM org.bririlio.model.Dept)", Arrays.asList(4, 5) },
            { P + " WHERE name = city", Arrays.asList(4) },
            { P + " WHERE city < name", Arrays.asList(1, 2, 3, 5) },
            { P + " ORDER BY age DESC, name", Arrays.asList(3, 2, 1, 5, 4) },
            { P + " ORDER BY name ASC", Arrays.asList(4, 1, 2, 3, 5) },
            { P + " WHERE ROWNUM <= 2", Arrays.asList(1, 2) },
            { P + " WHERE ROWNUM >= 2 AND ROWNUM < 4", Arrays.asList(2, 3) },
            { P + " WHERE ROWNUM = 3", Arrays.asList(3) },
            { P + " WHERE ROWNUM > 4", Arrays.asList(5) },
            { P + " WHERE age IS NOT NULL AND ROWNUM <= 2 ORDER BY age DESC", Arrays.asList(3, 2) },
            { "SELECT DISTINCT age FROM org.bririlio.model.Person", Arrays.asList(1, 2, 3, 4) },
            { "SELECT age FROM org.bririlio.model.Person", Arrays.asList(1, 2, 3, 4, 5) },
            { "SELECT `name`, age FROM org.bririlio.model.Person WHERE `age` = 30 ORDER BY `name` DESC", Arrays.asList(5, 1) },
            { P + " WHERE name = \"o'hara\"", Arrays.asList(5) },
            { P + " WHERE name = 'o''hara'", Arrays.asList(5) },
            { P + " WHERE name = 'o\\'hara'", Arrays.asList(5) },
            { P + " WHERE birth = '1990-01-01'", Arrays.asList(1) },
            { P + " WHERE birth < '1990-01-01 00:00:00.001'", Arrays.asList(1) },
        };
        // The SQL is the failure message, so a failing case names itself.
        for (Object[] c : cases) {
            assertEquals(c[1], keys((String) c[0]), (String) c[0]);
        }
        assertEquals(1, space.readMultiple(new SimpleSqlQuery<>("SELECT * FROM org.bririlio.model.Dept WHERE open = TRUE", Dept.class)).size());
        // Given Timestamp as the column class, the string comes back as a Timestamp for the same
        // instant parseDate gives.
        Timestamp stamp = Util.createColumnObject("1990-01-01 10:00:00", Timestamp.class, LiteralValueType.STRING);
        assertEquals(Util.parseDate("1990-01-01 10:00:00").getTime(), stamp.getTime(), "a date column's own class");
    }

    @Test
    void badQueriesThrowIllegalArgumentException() {
        // These queries fail in order on: a misspelled or lowercase keyword, a dangling WHERE,
        // trailing text, and a stray '#'. Then: an unknown class, or an unknown column in WHERE,
        // SELECT or ORDER BY, and a literal that does not fit its column's type. Then: a ROWNUM
        // with != or two upper bounds, a sub-select with two columns or a column of another type,
        // and an IN list that mixes types.
        String[] bad = {
            "SELEC * FROM org.bririlio.model.Person",
            P + " WHERE",
            P + " extra",
            P + " WHERE age = 30 #",
            "select * from org.bririlio.model.Person",
            "SELECT * FROM no.such.Cls",
            P + " WHERE nosuch = 1",
            "SELECT nosuch FROM org.bririlio.model.Person",
            P + " ORDER BY nosuch",
            P + " WHERE age = 'x'",
            P + " WHERE age = 3.5",
            P + " WHERE name = 5",
            P + " WHERE age = TRUE",
            P + " WHERE birth = 'yesterday'",
            P + " WHERE ROWNUM != 3",
            P + " WHERE ROWNUM < 3 AND ROWNUM < 4",
            P + " WHERE city IN (SELECT city, code FROM org.bririlio.model.Dept)",
            P + " WHERE age IN (SELECT city FROM org.bririlio.model.Dept)",
            P + " WHERE name IN ('a', 1)",
        };
        for (String sql : bad) {
            assertThrows(IllegalArgumentException.class, () -> new SimpleSqlQuery<>(sql, Person.class), sql);
        }
        // The class in FROM must match the class passed in.
        assertThrows(IllegalArgumentException.class, () -> new SimpleSqlQuery<>(P, Dept.class));
    }

    @Test
    void rendersInEachDialect() {
        // Odd spacing, operators without spaces, a backticked column and a doubled quote test how
        // each format normalises text.
        String sql = "SELECT  *  FROM org.bririlio.model.Person WHERE (age>30 OR `name`<>'o''x') AND city IN ('Oslo') AND ROWNUM<5 ORDER BY name DESC, age";
        SimpleSqlQuery<Person> query = new SimpleSqlQuery<>(sql, Person.class);
        // NATIVE returns the input text unchanged.
        assertEquals(sql, query.formatSqlQuery(SqlFormat.NATIVE));
        String canonical = query.formatSqlQuery(SqlFormat.BRIRILIO);
        // BRIRILIO uses single spaces and spaced parentheses, turns <> into !=, and escapes the
        // quote with a backslash. It keeps backticks only where written.
        assertEquals("SELECT * FROM org.bririlio.model.Person WHERE ( age > 30 OR `name` != 'o\\'x' ) AND city IN ( 'Oslo' )"
                + " AND ROWNUM < 5 ORDER BY name DESC, age", canonical);
        // Re-parsing the canonical text gives the same text back.
        assertEquals(canonical, new SimpleSqlQuery<>(canonical, Person.class).formatSqlQuery(SqlFormat.BRIRILIO));
        // GIGASPACES drops the SELECT ... FROM head, backticks every column and uses <>.
        // GIGASPACES_LITERAL does the same but leaves column names as written.
        assertEquals("( `age` > 30 OR `name` <> 'o\\'x' ) AND `city` IN ( 'Oslo' ) AND ROWNUM < 5 ORDER BY `name` DESC, `age`",
                query.formatSqlQuery(SqlFormat.GIGASPACES));
        assertEquals("( age > 30 OR `name` <> 'o\\'x' ) AND city IN ( 'Oslo' ) AND ROWNUM < 5 ORDER BY name DESC, age",
                query.formatSqlQuery(SqlFormat.GIGASPACES_LITERAL));

        String window = "SELECT DISTINCT city FROM org.bririlio.model.Person WHERE ROWNUM >= 2 AND ROWNUM <= 3";
        SimpleSqlQuery<Person> windowed = new SimpleSqlQuery<>(window, Person.class);
        // ROWNUM <= 3 becomes ROWNUM < 4 in canonical form.
        assertEquals("SELECT DISTINCT city FROM org.bririlio.model.Person WHERE ROWNUM >= 2 AND ROWNUM < 4",
                windowed.formatSqlQuery(SqlFormat.BRIRILIO));
        // GIGASPACES renders the window as its first and last row numbers, 2 and 3, and DISTINCT
        // as GROUP BY.
        assertEquals("ROWNUM ( 2, 3 ) GROUP BY `city`", windowed.formatSqlQuery(SqlFormat.GIGASPACES));

        String inner = P + " WHERE city IN (SELECT city FROM org.bririlio.model.Dept WHERE open = TRUE)";
        SimpleSqlQuery<Person> nested = new SimpleSqlQuery<>(inner, Person.class);
        String nestedCanonical = nested.formatSqlQuery(SqlFormat.BRIRILIO);
        assertEquals(P + " WHERE city IN ( SELECT city FROM org.bririlio.model.Dept WHERE open = TRUE )", nestedCanonical);
        assertEquals(nestedCanonical, new SimpleSqlQuery<>(nestedCanonical, Person.class).formatSqlQuery(SqlFormat.BRIRILIO));
        assertEquals("`city` IN ( SELECT `city` FROM org.bririlio.model.Dept WHERE `open` = TRUE )", nested.formatSqlQuery(SqlFormat.GIGASPACES));
        assertEquals("`city` IN ( SELECT `city` FROM org.bririlio.model.Dept GROUP BY `city` )",
                new SimpleSqlQuery<>(P + " WHERE city IN (SELECT DISTINCT city FROM org.bririlio.model.Dept)", Person.class)
                        .formatSqlQuery(SqlFormat.GIGASPACES));
        // A comparator holding only a SKIP column renders as an empty string.
        assertEquals("", new EntryComparator<>(Person.class, EntryComparator.Type.SKIP, Arrays.asList("name"),
                Arrays.asList(EntryComparator.Type.SKIP), Arrays.asList("")).constructSqlString(SqlFormat.NATIVE), "only SKIP columns");
    }
}
