package de.obrivik.jdbc.repository;

import de.obrivik.jdbc.entity.CifxCustomize;

import org.springframework.data.repository.RepositoryDefinition;

/**
 * Grundlegendes Repository, in dem Konfigurationen zur
 * nutzerspezifischen Gestaltung Nutzeroberfläche abgespeichert sind
 * 
 * @see CifxCustomize
 * 
 * 
 *
 */
@RepositoryDefinition(domainClass = CifxCustomize.class, idClass = Integer.class)
public interface CifxCustomizeRepository extends BiaAdminCrudRepository<CifxCustomize> {
}
