/*
 * CRUD repository for Lieferfreigabe rows with Integer ids; extending ListCrudRepository makes the
 * find-all methods return a List instead of an Iterable.
 */
package de.obrivik.jdbc.repository.kennx;

import de.obrivik.jdbc.entity.kennx.Lieferfreigabe;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = Lieferfreigabe.class, idClass = Integer.class)
public interface LieferfreigabeRepository extends ListCrudRepository<Lieferfreigabe, Integer> {
}
