package org.bririlio.annotation;

/**
 * How a column is indexed. NONE means no index; AUTO picks SORTED for a Comparable type, else
 * HASHED.
 */
public enum IndexType {
	HASHED, SORTED, NONE, AUTO
}
