/*
 * Middle level of the Lieferfreigabe aggregate. Spring Data JDBC saves it with its parent's
 * lieferfreigabeStichtagsart set and in turn saves its Bezugszeit rows, linked by
 * lieferfreigabe_stichtagsart_id.
 */
package de.obrivik.jdbc.entity.kennx;

import java.util.HashSet;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A Stichtagsart of a Lieferfreigabe with its released Bezugszeiten, row of
 * kennx_lieferfreigabe_stichtagsart.
 */
@Table("kennx_lieferfreigabe_stichtagsart")
public class LieferfreigabeStichtagsart {
	@Id
	public Integer tid;

	public String stichtagsartId;

	@MappedCollection(idColumn = "lieferfreigabe_stichtagsart_id")
	public Set<LieferfreigabeStichtagsartBezugszeit> kennxLieferfreigabeStichtagsartBezugszeit = new HashSet<>();

	/**
	 * Both transient fields are display values and are not written to the table.
	 */
	@Transient
	public String stichtagsart_name;

	@Transient
	public String datumWirdAusgewertet;

	public LieferfreigabeStichtagsart() {
	}

	public LieferfreigabeStichtagsart(String stichtagsartId, String stichtagsart_name,
			Set<LieferfreigabeStichtagsartBezugszeit> bezugszeiten, String datumWirdAusgewertet) {
		this.stichtagsartId = stichtagsartId;
		this.stichtagsart_name = stichtagsart_name;
		// The given set replaces the empty default as is, so later changes to it show up here.
		this.kennxLieferfreigabeStichtagsartBezugszeit = bezugszeiten;
		this.datumWirdAusgewertet = datumWirdAusgewertet;
	}
}
