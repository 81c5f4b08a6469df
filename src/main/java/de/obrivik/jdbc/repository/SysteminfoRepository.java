/*
 * Plain CRUD access to Systeminfo rows keyed by Integer; Spring Data derives the whole
 * implementation from this interface and its @RepositoryDefinition.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.Systeminfo;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = Systeminfo.class, idClass = Integer.class)
public interface SysteminfoRepository extends CrudRepository<Systeminfo, Integer> {
}
