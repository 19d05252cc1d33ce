/*
 * Unchecked transport failure that carries no message and no cause.
 */
package org.bririlio.transport;

public class TransportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransportException() {
		super();
	}
}
