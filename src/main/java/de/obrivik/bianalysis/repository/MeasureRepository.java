/*
 * Spring Data JDBC repository of measures keyed by Identifier.
 */
package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.MeasureDto;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;

import java.util.List;

import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = MeasureDto.class, idClass = Identifier.class)
public interface MeasureRepository extends BiaAdminCrudRepository<MeasureDto> {

	/**
	 * A derived query on the factTableId property; it returns an empty list when the fact table
	 * has no measures.
	 */
	List<MeasureDto> findByFactTableId(Identifier factTableId);
}
