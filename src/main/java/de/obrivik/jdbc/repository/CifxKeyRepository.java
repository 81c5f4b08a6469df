/*
 * A Spring Data repository offering plain CRUD for CifxKey entities keyed by Integer, without the
 * admin form-configuration defaults.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.CifxKey;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = CifxKey.class, idClass = Integer.class)
public interface CifxKeyRepository extends CrudRepository<CifxKey, Integer> {
}
