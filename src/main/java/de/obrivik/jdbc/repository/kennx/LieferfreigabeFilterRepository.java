/*
 * Plain CRUD repository for LieferfreigabeFilter rows with Integer ids; Spring Data builds its
 * implementation from this interface alone, with no extra queries.
 */
package de.obrivik.jdbc.repository.kennx;

import de.obrivik.jdbc.entity.kennx.LieferfreigabeFilter;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = LieferfreigabeFilter.class, idClass = Integer.class)
public interface LieferfreigabeFilterRepository extends CrudRepository<LieferfreigabeFilter, Integer> {
}
