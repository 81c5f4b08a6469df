package de.obrivik.common;

/**
 * Thrown when the signed-in user lacks a right; the REST controllers answer it with 403.
 */
public class AccessDeniedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
