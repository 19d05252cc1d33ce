/*
 * Stand-in for a GigaSpaces annotation type, which Maven Central does not serve. It holds only
 * what GigaSpaceAccessor reads by name, and is compiled for the tests alone (see README).
 */
package com.gigaspaces.annotation.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the getter of the partition id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpaceRouting {
}
