/*
 * Builds string identifiers from the MAC address, process id, seed time and a sequence number,
 * written in hex and joined by '-'. Equality, hash code and ordering all use the string, so ids
 * rebuilt with UniqueId(String) compare equal to generated ones.
 */
package org.bririlio.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public final class UniqueId implements Comparable<UniqueId>, Serializable {

    private static final long serialVersionUID = -2399508564638750854L;

    String value;
    /**
     * The counter is shared by all instances, and incrementAndGet gives each no-arg id its own
     * sequence even when ids are created concurrently.
     */
    private static AtomicLong sequencePart = new AtomicLong();
    private static UniqueIdSeed seed = new UniqueIdSeed();
    private static String macAddressString;
    static {
        StringBuffer sb = new StringBuffer();
        for (byte b : seed.getMacAddress()) {
            // Each byte becomes two hex digits, and Formatter treats a negative byte as unsigned,
            // so -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        macAddressString = sb.toString();
    }

    public UniqueId() {
        long sequence = sequencePart.incrementAndGet();
        value = String.format("%s-%x-%x-%x", macAddressString, seed.getProcessId(), seed.getTime(), sequence);
    }

    public static String getSeedPart() {
        // Returns a generated value without its last "-sequence" part.
        return String.format("%s-%x-%x", macAddressString, seed.getProcessId(), seed.getTime());
    }

    public UniqueId(String value) {
        if (value == null)
            throw new NullPointerException("String value null");
        this.value = value;
    }

    public static String newString() {
        UniqueId id = new UniqueId();
        return id.toString();
    }

    public UniqueIdSeed getUniqueIdSeed() {
        new UniqueId();
        return seed;
    }

    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof UniqueId == false)
            return false;
        return this.toString().equals(o.toString());
    }

    public int compareTo(UniqueId o) {
        if (o == null)
            return Integer.MAX_VALUE;
        return this.toString().compareTo(o.toString());
    }
}
