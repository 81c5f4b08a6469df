package de.obrivik.rest.model.format;

import java.text.SimpleDateFormat;

/**
 * Formats a date or timestamp value (java.util.Date or milliseconds) with a SimpleDateFormat
 * pattern.
 */
public class CustomDateFormat extends CustomFormat {
	private final String pattern;

	public CustomDateFormat(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public Object format(Object value) {
		// SimpleDateFormat isn't thread-safe, so each call gets its own.
		return new SimpleDateFormat(pattern).format(value);
	}

	@Override
	public String toString() {
		return "date format " + pattern;
	}
}
