/*
 * Unchecked exception for a failed setup step; each constructor passes its message, cause or both
 * unchanged to RuntimeException.
 */
package org.bririlio.exception;

public class InitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
