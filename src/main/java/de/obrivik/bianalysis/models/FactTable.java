/*
 * Wraps a FactDto and exposes its fields through getters, with a Sachgebiet attached separately as
 * a transient field. The table name has quote marks around the dot, so once the whole name is
 * quoted it reads as schema metadata and table facttable.
 */
package de.obrivik.bianalysis.models;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.FactDto;
import de.obrivik.jdbc.entity.Sachgebiet;

import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.Table;

@Table("metadata\".\"facttable")
public class FactTable {

	/**
	 * Every getter except getCaption dereferences this field without a check, so they throw while
	 * it is null.
	 */
	private FactDto factDto;
	
	@Transient
	private Sachgebiet sachgebiet;
	
	public FactTable() {}
	
	public FactTable(FactDto factDto) {
		this.factDto = factDto;
	}
        
	/* Auto-generated getters & setters */
	
        public Identifier getId() {
            return factDto.id;
        }

	public String getCaption() {
		// This is the only getter that tolerates a missing DTO; it returns null in that case.
		if (factDto != null)
			return factDto.caption;
		return null;
	}
	
	public int getSachgebiettid() {
		return factDto.sachgebiettid;
	}

	public String getDescription() {
		return factDto.description;
	}
	
	public String getTablename() {
		return factDto.tablename;
	}

	public Sachgebiet getSachgebiet() {
		return sachgebiet;
	}

	public void setSachgebiet(Sachgebiet sachgebiet) {
		this.sachgebiet = sachgebiet;
	}

	public FactDto getFactDto() {
		return factDto;
	}

	public void setFactDto(FactDto factDto) {
		this.factDto = factDto;
	}

	public String getDefaultRelease() {
		return factDto.defaultRelease;
	}

	public Boolean isCustom() {
		// Passes the DTO's Boolean through unchanged, so the result can be null.
		return factDto.isCustom;
	}
}
