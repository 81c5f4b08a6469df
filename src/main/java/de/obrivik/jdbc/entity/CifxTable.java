/*
 * Spring Data JDBC mapping of a cifx_table row: tid key and name.
 */
package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Table("cifx_table")
public class CifxTable {
	@Id
	public Integer tid;
	public String name;
}
