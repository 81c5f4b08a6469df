package de.obrivik.rest;

/**
 * Thrown when posted data fails a check; the REST controllers answer it with 400 and the message.
 */
public class InputValidationError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InputValidationError(String message) {
		super(message);
	}
}
