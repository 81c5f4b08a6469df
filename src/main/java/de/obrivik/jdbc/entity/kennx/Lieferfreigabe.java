package de.obrivik.jdbc.entity.kennx;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A delivery release of a report for a validity period, with its Stichtagsarten and Hochschulen,
 * row of kennx_lieferfreigabe.
 */
@Table("kennx_lieferfreigabe")
public class Lieferfreigabe {
	@Id
	public Integer tid;

	public String report_id;

	public Integer additional_filter_id;

	public LocalDate gueltig_von;

	public LocalDate gueltig_bis;

	@MappedCollection(idColumn = "lieferfreigabe_id")
	public Set<LieferfreigabeStichtagsart> lieferfreigabeStichtagsart = new HashSet<>();

	@MappedCollection(idColumn = "lieferfreigabe_id")
	public Set<LieferfreigabeHs> lieferfreigabeHs = new HashSet<>();

	// display names, filled in from the lookup tables
	@Transient
	public String report_name;

	@Transient
	public String additional_filter_name;
}
