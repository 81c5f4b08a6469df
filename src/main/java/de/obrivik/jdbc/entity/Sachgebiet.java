package de.obrivik.jdbc.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A subject area (Sachgebiet); the fact tables of the BI analysis and the rights on them refer to
 * it by its tid.
 */
@Table("sachgebiete")
public class Sachgebiet extends EntityBase {
	@Id
	public Integer tid;
	public String name;
	// the component (systeminfo) the subject area belongs to
	public Integer systeminfoId;

	public Sachgebiet() {
	}

	public Sachgebiet(Integer tid, String name, Integer systeminfoId) {
		this.tid = tid;
		this.name = name;
		this.systeminfoId = systeminfoId;
	}
}
