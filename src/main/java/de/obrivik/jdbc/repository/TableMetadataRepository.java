/*
 * CRUD access to TableMetadata rows by Integer id, plus findByName, a query derived from the
 * method name that returns every row whose name equals the argument, possibly none.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.TableMetadata;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = TableMetadata.class, idClass = Integer.class)
public interface TableMetadataRepository extends CrudRepository<TableMetadata, Integer> {

	List<TableMetadata> findByName(String name);
}
