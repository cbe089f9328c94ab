package com.telvelix;

/**
 * An error whose message is meant for the user.
 */
public class PosException extends RuntimeException {

	/**
	 * Unchecked, so execute may throw it; PosAction shows its message in an error dialog.
	 */
	public PosException(String message) {
		super(message);
	}

	public PosException(String message, Throwable cause) {
		super(message, cause);
	}
}
