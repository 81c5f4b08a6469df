/*
 * Declares the lookups a job source must answer: one job per job type for a component
 * abbreviation, a job by id, several job lists, and a component with load and unload details.
 * JobAdapter implements it and also uses it to treat its two delegate sources alike.
 */
package de.obrivik.spring.service;

import de.obrivik.job.ContainerNode;
import de.obrivik.rest.model.job.Component;

import java.util.List;

public interface JobDescriptionSource {

    ContainerNode getInstallUpgradeJob(String componentAbbreviation);
    ContainerNode getUninstallJob(String componentAbbreviation);
    ContainerNode getUnloadJob(String componentAbbreviation);
    ContainerNode getLoadAndTransformJob(String componentAbbreviation);
    ContainerNode getCompleteJob(String componentAbbreviation);
    ContainerNode getJobById(String searchId);
    List<ContainerNode> getSpecialJobs(String componentAbbreviation);
    List<ContainerNode> readInstallJobs(List<String> components);
    List<ContainerNode> readJobs();
    List<ContainerNode> getJobsForComponent(String componentAbbreviation);
    Component getComponentWithLoadAndUnloadDetails(String abbreviation);
	List<ContainerNode> getSpecialJobsOverview(String abbreviation);

}
