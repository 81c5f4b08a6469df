/*
 * Spring Data JDBC mapping of a cifx_key row: tid key and name.
 */
package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Table("cifx_key")
public class CifxKey {
	@Id
	public Integer tid;
	public String name;
}
