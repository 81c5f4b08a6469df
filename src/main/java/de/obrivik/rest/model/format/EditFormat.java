package de.obrivik.rest.model.format;

/**
 * An edit column holds the target of a link to an edit mask; the client gets it as text.
 */
public class EditFormat extends CustomFormat {
	@Override
	public Object format(Object value) {
		return value.toString();
	}
}
