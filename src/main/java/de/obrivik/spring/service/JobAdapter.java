/*
 * Answers every JobDescriptionSource query by combining two delegate sources,
 * dbJobDescriptionAdapter and entityJobDescriptionSource, and always asks dbJobDescriptionAdapter
 * first. Lookups of a single typed job go through getJobPreferringDatabase. It maps the job type
 * to the matching getter with getContainerNodeByType and falls back to entityJobDescriptionSource
 * when the database lookup returns null or throws. List queries call both sources and merge the
 * results by job name, keeping the database entry when names clash. Lookups by id and of component
 * details fall back only on a null result, not on an exception.
 */
package de.obrivik.spring.service;

import de.obrivik.job.ContainerNode;
import de.obrivik.rest.model.job.Component;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="jobAdapter")
public class JobAdapter implements JobDescriptionSource {

	/**
	 * Queried first by every method; its exceptions are caught only inside
	 * getJobPreferringDatabase.
	 */
	@Autowired
	DbJobDescriptionAdapter dbJobDescriptionAdapter;
	/**
	 * Fallback source; its jobs appear in merged lists only when no database job has the same
	 * name.
	 */
	@Autowired
	EntityJobDescriptionSource entityJobDescriptionSource;
	static Logger logger = Logger.getLogger(JobAdapter.class);

	@Override
	public ContainerNode getUnloadJob(String componentAbbreviation) {
		return getJobPreferringDatabase(componentAbbreviation, ContainerNode.JobType.unload);
	}

	@Override
	public ContainerNode getLoadAndTransformJob(String componentAbbreviation) {
		return getJobPreferringDatabase(componentAbbreviation, ContainerNode.JobType.load_transform);
	}

	@Override
	public ContainerNode getCompleteJob(String componentAbbreviation) {
		return getJobPreferringDatabase(componentAbbreviation, ContainerNode.JobType.complete);
	}

	@Override
	public ContainerNode getInstallUpgradeJob(String componentAbbreviation) {
		return getJobPreferringDatabase(componentAbbreviation, ContainerNode.JobType.install_upgrade);
	}


	@Override
	public ContainerNode getUninstallJob(String componentAbbreviation) {
		return getJobPreferringDatabase(componentAbbreviation, ContainerNode.JobType.uninstall);
	}

	@Override
	public List<ContainerNode> readInstallJobs(List<String> components) {
		return mergeJobsPreferringDatabase(dbJobDescriptionAdapter.readInstallJobs(components), entityJobDescriptionSource.readInstallJobs(components));
	}


	@Override
	public List<ContainerNode> readJobs() {
		return mergeJobsPreferringDatabase(dbJobDescriptionAdapter.readJobs(), entityJobDescriptionSource.readJobs());
	}

	
	@Override
	public List<ContainerNode> getJobsForComponent(String componentAbbreviation) {
		return mergeJobsPreferringDatabase(dbJobDescriptionAdapter.getJobsForComponent(componentAbbreviation), entityJobDescriptionSource.getJobsForComponent(componentAbbreviation));
	}

	@Override
	public List<ContainerNode> getSpecialJobs(String componentAbbreviation) {
		return mergeJobsPreferringDatabase(dbJobDescriptionAdapter.getSpecialJobs(componentAbbreviation), entityJobDescriptionSource.getSpecialJobs(componentAbbreviation));
	}

	@Override
	public List<ContainerNode> getSpecialJobsOverview(String abbreviation) {
		return mergeJobsPreferringDatabase(dbJobDescriptionAdapter.getSpecialJobsOverview(abbreviation), entityJobDescriptionSource.getSpecialJobsOverview(abbreviation));
	}


	@Override
	public ContainerNode getJobById(String searchId) {
		// A null from the database triggers the fallback, but an exception from
		// dbJobDescriptionAdapter propagates and the fallback is not tried.
		ContainerNode result = dbJobDescriptionAdapter.getJobById(searchId);
		if(result != null)
			return result;
		else
			return entityJobDescriptionSource.getJobById(searchId);
	}

	@Override
	public Component getComponentWithLoadAndUnloadDetails(String abbreviation) {
		// Same null-only fallback as getJobById: a database exception reaches the caller.
		Component result = dbJobDescriptionAdapter.getComponentWithLoadAndUnloadDetails(abbreviation);
		if(result != null)
			return result;
		return entityJobDescriptionSource.getComponentWithLoadAndUnloadDetails(abbreviation);
	}

	public ContainerNode getJobPreferringDatabase(String componentAbbreviation, ContainerNode.JobType type) {
		// The name is built before any lookup from the type and abbreviation alone, so every log
		// line and the final error message refer to the same job.
		final String jobName = type.createName(componentAbbreviation);

		//Try first in the database.
		ContainerNode result = null;
		// Any exception from the database lookup is logged and swallowed, so the second source is
		// still tried. This includes the one getContainerNodeByType raises for the unknown type.
		try {
			result = getContainerNodeByType(type, dbJobDescriptionAdapter, componentAbbreviation);
			if(result != null) {
				logger.info("Job found '"+ jobName+"' in Database.");
				return result;
			}
			logger.info("No Job '"+ jobName+"' in Database.");
		} catch(Exception e) {
			logger.error("ERROR: getting Job '"+ jobName+"' from Database.");
			logger.error("ERROR: using filesystem as fallback for Job '"+ jobName+"'",e);
		}
		//If database hiccups, use filesystem as fallback.
		try {
			result = getContainerNodeByType(type, entityJobDescriptionSource, componentAbbreviation);
			if(result != null)
				return result;

			// Thrown inside the try, so the catch below logs it and rethrows it unchanged; any
			// exception from the fallback source reaches the caller the same way.
			throw new RuntimeException("No Job found '"+jobName+"' in Filesystem.");
		} catch(Exception e) {
			logger.error("ERROR: getting Job '"+jobName+"' from Filesystem.");
			throw e;
		}
	}

	/**
	 * Dispatches on the job type to one of five single-job getters of the given source. The
	 * unknown type throws before the source is touched. A constant without a case yields null,
	 * which getJobPreferringDatabase treats as not found.
	 */
	public static ContainerNode getContainerNodeByType(ContainerNode.JobType type, JobDescriptionSource source, String componentAbbreviation) {
		switch (type) {
			case unload -> {
				return source.getUnloadJob(componentAbbreviation);
			}
			case load_transform -> {
				return source.getLoadAndTransformJob(componentAbbreviation);
			}
			case complete -> {
				return source.getCompleteJob(componentAbbreviation);
			}
			case install_upgrade -> {
				return source.getInstallUpgradeJob(componentAbbreviation);
			}
			case uninstall -> {
				return source.getUninstallJob(componentAbbreviation);
			}
			case unknown -> {
				throw new RuntimeException("Unknown JobType for job "+type.getJobTypeId()+" and component "+componentAbbreviation);
			}
			default -> {
				return null;
			}
		}
	}

	/**
	 * Takes two lists of ContainerNodes, creates a copy of the first list, and adds those jobs from the second list that are not in the first list.
	 * @param jobsDatabase
	 * @param jobsFilesystem
	 * @return A merged list of unique ContainerNodes preferring the jobs from the database.
	 */
	public static List<ContainerNode> mergeJobsPreferringDatabase(List<ContainerNode> jobsDatabase, List<ContainerNode> jobsFilesystem) {
		// The copy keeps the database order and any null entries of the database list; only nulls
		// from the second list are dropped. Example: database [A, B] and second list [B, C] give
		// [A, B, C], with B taken from the database.
		List<ContainerNode> result= new ArrayList<>(jobsDatabase);
		for(ContainerNode jobFs : jobsFilesystem) {
			if(jobFs == null) {
				logger.warn("Skipping null job from filesystem");
				continue;
			}
			boolean isJobInDatabase = false;
			//Check if the job from the filesystem exists in the database. If true, the filesystem instance must be ignored.
			for(ContainerNode jobDb : jobsDatabase) {
				if(jobDb == null) continue; //It should not be null if we check both filesystem and database properly. If it is null, we will survive this, as long as it is not required.
				// Names are compared with equals, so matching is exact and case-sensitive. Entries
				// are checked only against jobsDatabase, not against result, so two same-named
				// entries of the second list are both added when the database has none of that
				// name.
				if(jobDb.name.equals(jobFs.name)) {
					isJobInDatabase = true;
					break;
				}
			}
			if(!isJobInDatabase) {
				result.add(jobFs);
			}
		}

		return result;
	}
}
