/*
 * Node identity whose only declared member is its string form.
 */
package org.bririlio.transport;

public interface NodeAddress {
    public abstract String toString();
}
