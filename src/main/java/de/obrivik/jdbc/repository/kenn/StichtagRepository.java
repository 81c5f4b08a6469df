package de.obrivik.jdbc.repository.kenn;

import de.obrivik.jdbc.entity.kenn.Stichtag;

import java.util.List;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = Stichtag.class, idClass = Integer.class)
public interface StichtagRepository extends CrudRepository<Stichtag, Integer> {
	// Stichtag has no property "stichtagsart" to derive the order from, so the query is given.
	@Query("SELECT * FROM kenn_stichtag ORDER BY stichtagsart_id, bezugszeit")
	List<Stichtag> findAllByOrderByStichtagsartAscBezugszeitAsc();
}
