package de.obrivik.rest.model.format;

/**
 * Formats a cell value of a column type for the client. Throws IllegalArgumentException for a
 * value it can't format.
 */
public abstract class CustomFormat {
	public abstract Object format(Object value);
}
