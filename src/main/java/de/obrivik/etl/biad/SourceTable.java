/*
 * One table of a source. Jackson fills the name and the meta map, and the two getters read
 * extraction settings from meta, giving null when a key is absent.
 */
package de.obrivik.etl.biad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceTable {

	private String name;
	private Map<String, Object> meta = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMeta(Map<String, Object> meta) {
		this.meta = meta;
	}

	public String getExtractionScript() {
		return (String) meta.get("extraction_script");
	}

	@SuppressWarnings("unchecked")
	public List<String> getExtractionInclude() {
		return (List<String>) meta.get("extraction_include");
	}
}
