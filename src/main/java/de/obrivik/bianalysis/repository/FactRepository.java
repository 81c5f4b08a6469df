package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.FactDto;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;

import org.springframework.data.repository.RepositoryDefinition;

/**
 * metadata.facttable, for the admin entities and for the check of references to a fact table.
 */
@RepositoryDefinition(domainClass = FactDto.class, idClass = Identifier.class)
public interface FactRepository extends BiaAdminCrudRepository<FactDto> {
}
