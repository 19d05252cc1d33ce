/*
 * Stand-in for a GigaSpaces enum, which Maven Central does not serve. It holds only
 * what GigaSpaceAccessor reads by name, and is compiled for the tests alone (see README).
 */
package com.gigaspaces.metadata.index;

/** NONE: no index; BASIC: hashed; EXTENDED: sorted. */
public enum SpaceIndexType {
    NONE, BASIC, EXTENDED
}
