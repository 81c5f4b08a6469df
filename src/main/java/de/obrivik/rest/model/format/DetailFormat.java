package de.obrivik.rest.model.format;

/**
 * A detail column holds the target of a link to a detail report; the client gets it as text.
 */
public class DetailFormat extends CustomFormat {
	@Override
	public Object format(Object value) {
		return value.toString();
	}
}
