package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Caption and description of an editable table, by its (schema-qualified) name, and the component
 * it belongs to.
 */
@Table("table_metadata")
public class TableMetadata {
	@Id
	public Integer tid;
	public String name;
	public String caption;
	public String description;
	public Integer systeminfoId;
}
