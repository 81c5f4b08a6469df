/*
 * Child row saved through the lieferfreigabeHs set of a Lieferfreigabe and linked by
 * lieferfreigabe_id; only tid and hs_nr are stored.
 */
package de.obrivik.jdbc.entity.kennx;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A Hochschule a Lieferfreigabe holds for, row of kennx_lieferfreigabe_hs.
 */
@Table("kennx_lieferfreigabe_hs")
public class LieferfreigabeHs {
	@Id
	public Integer tid;

	public Integer hs_nr;

	/**
	 * A display name only; Spring Data never writes it.
	 */
	@Transient
	public String hochschule_name;

	public LieferfreigabeHs() {
	}

	public LieferfreigabeHs(int hs_nr, String hochschule_name) {
		this.hs_nr = hs_nr;
		this.hochschule_name = hochschule_name;
	}
}
