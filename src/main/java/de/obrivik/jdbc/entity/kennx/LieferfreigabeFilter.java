package de.obrivik.jdbc.entity.kennx;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An additional filter (Unterbericht) of a report a Lieferfreigabe can name, row of
 * kennx_lieferfreigabe_filter.
 */
@Table("kennx_lieferfreigabe_filter")
public class LieferfreigabeFilter {
	@Id
	public Integer tid;

	public String report_id;

	public String defaulttext;
}
