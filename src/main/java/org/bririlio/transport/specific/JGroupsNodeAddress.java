/*
 * Wraps a JGroups Address as a NodeAddress, passing hashCode, equals and toString through to it,
 * so wrappers around equal addresses act as the same key in hash-based collections.
 */
package org.bririlio.transport.specific;

import org.jgroups.Address;
import org.bririlio.transport.NodeAddress;

public class JGroupsNodeAddress implements NodeAddress {
    final Address delegate;

    public JGroupsNodeAddress(Address delegate) {
        this.delegate = delegate;
    }

    public Address getDelegate() {
        return delegate;
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument or any other NodeAddress implementation fails this check, so it is never
        // equal to this wrapper.
        if (!(o instanceof JGroupsNodeAddress))
            return false;
        JGroupsNodeAddress no = (JGroupsNodeAddress) o;
        return delegate.equals(no.delegate);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
