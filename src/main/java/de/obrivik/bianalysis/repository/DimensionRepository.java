/*
 * Spring Data JDBC repository of dimensions keyed by Identifier, with one native query that
 * collects the tables of related dimensions.
 */
package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.DimensionDto;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;

import java.util.List;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.RepositoryDefinition;
import org.springframework.data.repository.query.Param;

/**
 * Example: for A with conformed C and another dimension B with conformed C, the query returns the
 * tables of A, C and B. If A's conformed is NULL, only A and the dimensions conformed to A match;
 * an unknown id matches no row s and yields an empty list.
 */
@RepositoryDefinition(domainClass = DimensionDto.class, idClass = Identifier.class)
public interface DimensionRepository extends BiaAdminCrudRepository<DimensionDto> {

	/**
	 * The tables of the dimension, of its conformed dimension and of the dimensions conformed to
	 * either of them (its role players).
	 */
	@Query("SELECT DISTINCT d.tablename FROM metadata.dimension d JOIN metadata.dimension s ON s.id = :id"
			+ " WHERE d.tablename IS NOT NULL AND (d.id = s.id OR d.id = s.conformed OR d.conformed = s.id OR d.conformed = s.conformed)")
	List<String> getAllTableNamesById(@Param("id") String composedId);

	/**
	 * Turns a missing row into FaultyMetadataException with the kind "Dimension".
	 */
	default DimensionDto findByIdOrThrow(Identifier id) {
		return findById(id).orElseThrow(() -> new FaultyMetadataException(id, "Dimension"));
	}
}
