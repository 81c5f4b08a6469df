package de.obrivik.jdbc.entity.kenn;

import java.time.LocalDate;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A Stichtag (reference date) of a Stichtagsart for one Bezugszeit, row of kenn_stichtag.
 */
@Table("kenn_stichtag")
public class Stichtag {
	@Id
	public Integer tid;

	public String stichtagsart_id;

	public Integer bezugszeit;

	public LocalDate stichtag;

	public String bezugsart;
}
