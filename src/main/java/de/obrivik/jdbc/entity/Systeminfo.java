package de.obrivik.jdbc.entity;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An installed component; datum is the time of its last data load.
 */
@Table("systeminfo")
public class Systeminfo {
	@Id
	public Integer tid;
	public String name;
	public Date datum;
}
