package de.obrivik.common;

/**
 * Thrown when an admin entity may not be saved or deleted as asked.
 */
public class InvalidEntityException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidEntityException(String message) {
		super(message);
	}
}
