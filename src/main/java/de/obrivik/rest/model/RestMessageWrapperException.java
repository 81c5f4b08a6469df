/*
 * An unchecked exception that hands the client a message key, a description key and their
 * parameters to translate.
 */
package de.obrivik.rest.model;

import java.util.List;

/**
 * Carries message keys for the client to translate, with their parameters.
 */
public class RestMessageWrapperException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final String descriptionKey;
	private final List<String> parameters;

	public RestMessageWrapperException(String messageKey, String descriptionKey, List<String> parameters) {
		// The exception text joins the key and the list's toString, e.g. key err.x with [a, b]
		// gives "err.x [a, b]"; a null list shows as null.
		super(messageKey + " " + parameters);
		this.messageKey = messageKey;
		this.descriptionKey = descriptionKey;
		this.parameters = parameters;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}

	public List<String> getParameters() {
		return parameters;
	}
}
