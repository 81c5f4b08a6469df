/*
 * A repository for SxCaptions that inherits the admin edit and filter form builders and adds one
 * derived query.
 */
package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.SxCaptions;

import java.util.List;

import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = SxCaptions.class, idClass = Integer.class)
public interface SxCaptionsRepository extends BiaAdminCrudRepository<SxCaptions>{

	/**
	 * Spring Data derives a starts-with query on the id property from this method name, using
	 * value as the prefix.
	 */
	List<SxCaptions> findByIdStartingWith(String value);	
}
