/*
 * Jackson-bound model of one source in a dbt sources.yml. Unknown keys are skipped, and the meta
 * map and table list start empty so the getters work when the YAML omits them.
 */
package de.obrivik.etl.biad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A source of a dbt sources.yml; the schema defaults to the name, as in dbt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBSource {

	private String name;
	private String schema;
	private Map<String, Object> meta = new HashMap<>();
	private List<SourceTable> tables = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Without a schema key, the name is the schema; for example, source "hisinone" reads from
	 * schema "hisinone".
	 */
	public String getSchema() {
		return schema != null ? schema : name;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setMeta(Map<String, Object> meta) {
		this.meta = meta;
	}

	public String getSrcDatabase() {
		return (String) meta.get("src_database");
	}

	public List<SourceTable> getTables() {
		return tables;
	}

	public void setTables(List<SourceTable> tables) {
		this.tables = tables;
	}
}
