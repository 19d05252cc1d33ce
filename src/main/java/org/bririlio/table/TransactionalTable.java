/*
 * Joins the table operations with lockable transactions, adding no members.
 */
package org.bririlio.table;

import org.bririlio.transaction.LockableTransactional;

public interface TransactionalTable<T> extends Table<T>, LockableTransactional {

}
