package org.bririlio.exception;

/**
 * Thrown when a modifying call reaches a space that is not PRIMARY.
 */
public class BackupSpaceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BackupSpaceException(String message) {
		super(message);
	}
}
