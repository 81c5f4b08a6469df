/*
 * Spring Data JDBC repository of measure filters keyed by Identifier, with only the inherited
 * operations.
 */
package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.MeasureFilterDto;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;

import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = MeasureFilterDto.class, idClass = Identifier.class)
public interface MeasureFilterRepository extends BiaAdminCrudRepository<MeasureFilterDto> {
}
