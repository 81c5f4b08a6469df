/*
 * A Spring Data repository for CifxTable entities with Integer ids, extending CrudRepository
 * directly, so it has no edit or filter form builders.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.CifxTable;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = CifxTable.class, idClass = Integer.class)
public interface CifxTableRepository extends CrudRepository<CifxTable, Integer> {
}
