package de.obrivik.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a form (field name -> value) that a template may read; empty for a job.
 */
public class FieldContainer {
	private final Map<String, Object> formular = new HashMap<>();

	public Map<String, Object> getFormular() {
		return formular;
	}
}
