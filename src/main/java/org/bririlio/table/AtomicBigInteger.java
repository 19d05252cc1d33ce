/*
 * Holds a BigInteger in an AtomicReference. incrementAndGet adds one through accumulateAndGet,
 * which retries its compare-and-set until it wins, so concurrent increments each count.
 */
package org.bririlio.table;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A BigInteger counter that many threads may share.
 */
public class AtomicBigInteger {
	private final AtomicReference<BigInteger> value;

	public AtomicBigInteger(BigInteger initial) {
		value = new AtomicReference<BigInteger>(initial);
	}

	public BigInteger incrementAndGet() {
		// From 5, two threads calling at once get 6 and 7, in either order.
		return value.accumulateAndGet(BigInteger.ONE, BigInteger::add);
	}

	public void set(BigInteger newValue) {
		value.set(newValue);
	}
}
