package de.obrivik.dbt;

/**
 * No Python, or one too old for dbt.
 */
public class UnsupportedPythonVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedPythonVersionException(String message) {
		super(message);
	}
}
