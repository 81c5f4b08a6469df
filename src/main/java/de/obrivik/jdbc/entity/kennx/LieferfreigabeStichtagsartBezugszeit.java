package de.obrivik.jdbc.entity.kennx;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A released Bezugszeit of a LieferfreigabeStichtagsart, row of
 * kennx_lieferfreigabe_stichtagsart_bezugszeit.
 */
@Table("kennx_lieferfreigabe_stichtagsart_bezugszeit")
public class LieferfreigabeStichtagsartBezugszeit {
	@Id
	public Integer tid;

	@Column("bezugszeit")
	public Integer value;

	// the Bezugsart of the Stichtagsart, so the client can pick the matching format
	@Transient
	public String bezugsartId;

	public LieferfreigabeStichtagsartBezugszeit() {
	}

	public LieferfreigabeStichtagsartBezugszeit(int value, String bezugsartId) {
		this.value = value;
		this.bezugsartId = bezugsartId;
	}

	// the validation message of KennConfigApi names the Bezugszeit by its value
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
