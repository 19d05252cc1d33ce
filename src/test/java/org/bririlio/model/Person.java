/*
 * The main test record. id is the primary key and name the only indexed column; age, city and
 * birth are plain fields, and partition is the @PartitionId getter. All fields are boxed, so a
 * null in a template matches any value. It has no @ThreadId getter, so TakeManager will not accept
 * it.
 */
package org.bririlio.model;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bririlio.annotation.Indexed;
import org.bririlio.annotation.PartitionId;

/** The record most tests store: key id, an indexed name, plain age, city and birth date. */
public class Person {
    private Integer id;
    private String name;
    private Integer age;
    private String city;
    private Date birth;
    private Integer partition;

    public Person() {
    }

    /**
     * Leaves birth and partition null, so they do not constrain a template built this way.
     */
    public Person(Integer id, String name, Integer age, String city) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.city = city;
    }

    @Indexed(primaryKey = true)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Indexed
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Date getBirth() {
        return birth;
    }

    public void setBirth(Date birth) {
        this.birth = birth;
    }

    /**
     * An Integer getter, as PartitionId asks for; it is null unless set.
     */
    @PartitionId
    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    /** The ids of the given people, sorted. */
    public static List<Integer> ids(List<Person> people) {
        // Sorting makes results comparable whatever order the space returns; for people 3, 1 and 2
        // it yields [1, 2, 3].
        return people.stream().map(Person::getId).sorted().collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Leaves out birth and partition.
        return "Person[" + id + "," + name + "," + age + "," + city + "]";
    }
}
