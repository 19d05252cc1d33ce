/*
 * Counts upward from zero, one step per incrementAndGet call, so the first call returns 1.
 */
package org.bririlio.table;

import java.math.BigInteger;

public class UpdateCounter {

	BigInteger updateCount = BigInteger.ZERO;
	
	public BigInteger incrementAndGet() {
		updateCount = updateCount.add(BigInteger.ONE);
		return updateCount;
	}
	
	public BigInteger get() {
		return updateCount;
	}
	
}
