package ru.torteza.ppp;

/**
 * Checked failure of a call to the backend that carries out the dialup operations.
 */
public class RPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public RPCException(String message) {
		super(message);
	}

	public RPCException(String message, Throwable cause) {
		super(message, cause);
	}

}
