/*
 * Declares the two ways a unit of work ends: commit or rollback.
 */
package org.bririlio.transaction;

public interface Transactional {
	
	void commit();
	
	void rollback();
	
}
