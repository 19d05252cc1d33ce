/*
 * Unchecked exception for a call the current state forbids, such as calculating with an unset
 * variable or starting a started manager.
 */
package org.bririlio.exception;

public class IllegalOperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IllegalOperationException(String message) {
		super(message);
	}

	public IllegalOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
