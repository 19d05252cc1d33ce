/*
 * Adds explicit lock and unlock calls to a commit/rollback contract.
 */
package org.bririlio.transaction;

public interface LockableTransactional extends Transactional {
	
	void lock();
	
	void unlock();

}
