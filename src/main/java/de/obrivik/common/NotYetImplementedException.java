package de.obrivik.common;

/**
 * Thrown when a function needs a component that is not installed yet.
 */
public class NotYetImplementedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotYetImplementedException(String message) {
		super(message);
	}
}
