package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A text of the user interface, by its id (e.g. the REPORT... texts of the report export).
 */
@Table("sx_captions")
public class SxCaptions extends EntityBase {
	@Id
	public Integer tid;
	public String id;
	public String caption;
}
