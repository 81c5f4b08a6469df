package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A user-specific setting of the user interface: the element it customizes (id) and its contents.
 */
@Table("cifx_customize")
public class CifxCustomize extends EntityBase {
	@Id
	public Integer tid;
	public String id;
	public String contents;
}
