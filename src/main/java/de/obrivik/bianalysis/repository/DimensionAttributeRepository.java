/*
 * Spring Data JDBC repository of dimension attributes keyed by Identifier. The finder methods are
 * derived from their names, and findByIdOrThrow wraps the inherited findById.
 */
package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.AttributeDto;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = AttributeDto.class, idClass = Identifier.class)
public interface DimensionAttributeRepository extends BiaAdminCrudRepository<AttributeDto> {

	List<AttributeDto> findByDimensionId(Identifier dimensionId);

	/**
	 * Empty when the dimension has no attribute with that conformed attribute id.
	 */
	Optional<AttributeDto> findByDimensionIdAndAttrConformedId(Identifier dimensionId, String attrConformedId);

	/**
	 * The attribute groups: attributes with at least one criteria group.
	 */
	@Query("SELECT * FROM metadata.dimension_attribute WHERE jsonb_array_length(criteria_groups) > 0")
	List<AttributeDto> findByNonEmptyCriteriaGroup();

	/**
	 * Callers get the attribute or a FaultyMetadataException naming the id and "Attribute", never
	 * an empty result.
	 */
	default AttributeDto findByIdOrThrow(Identifier id) {
		return findById(id).orElseThrow(() -> new FaultyMetadataException(id, "Attribute"));
	}
}
