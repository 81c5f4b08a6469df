/*
 * Spring Data repository of stored reports keyed by an Integer id, with only the CRUD methods.
 */
package de.obrivik.bianalysis.repository;

import de.obrivik.bianalysis.StoredReport;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.RepositoryDefinition;

@RepositoryDefinition(domainClass = StoredReport.class, idClass = Integer.class)
public interface StoredReportRepository extends CrudRepository<StoredReport, Integer> {
}
