/*
 * Address of a node inside one JVM, identified by an Integer id. Equality and hashing depend on
 * that id alone, so equal ids make equal keys.
 */
package org.bririlio.transport.specific;

import org.bririlio.transport.NodeAddress;

/**
 * The address of a JvmTransport: its id within the JVM.
 */
public class JvmAddress implements NodeAddress {
    /**
     * The int parameter is boxed in the constructor and the field is final, so equals and hashCode
     * never see null.
     */
    final Integer delegate;

    public JvmAddress(int delegate) {
        this.delegate = delegate;
    }

    public Integer getDelegate() {
        return delegate;
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JvmAddress))
            return false;
        JvmAddress no = (JvmAddress) o;
        return delegate.equals(no.delegate);
    }

    @Override
    public String toString() {
        // Id 3 prints as jvm-3.
        return "jvm-" + delegate;
    }
}
