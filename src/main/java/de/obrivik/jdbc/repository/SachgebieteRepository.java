/*
 * Repository for Sachgebiet rows with Integer ids, built on BiaAdminCrudRepository; Spring Data
 * generates the implementation from this definition.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.Sachgebiet;

import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = Sachgebiet.class, idClass = Integer.class)
public interface SachgebieteRepository extends BiaAdminCrudRepository<Sachgebiet> {
}
