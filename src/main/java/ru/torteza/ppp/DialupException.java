/*
 * Checked exception for dial-up failures, with four constructors that optionally carry a message
 * and an underlying cause.
 */
package ru.torteza.ppp;

public class DialupException extends Exception {

	private static final long serialVersionUID = 1L;

	public DialupException() {
	}

	public DialupException(String message) {
		super(message);
	}

	public DialupException(String message, Throwable cause) {
		super(message, cause);
	}

	public DialupException(Throwable cause) {
		super(cause);
	}

}
