/*
 * Starts ETL jobs described as ContainerNode trees and reports on their runs. A start request
 * resolves a component or job id to a tree through JobAdapter, registers a factory for it in the
 * JobRegistry, turns it into a Spring Batch Job with a fresh log listener, step counter and
 * tasklet context, and launches it. While a run is live, its listener and context sit in two
 * concurrent maps keyed by job execution id. getStatus drains new log lines from them and drops
 * both entries once the run has stopped; after that, the row stored in job_log is preferred. Each
 * endpoint first checks the user's ETL job rights.
 */
package de.obrivik.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.common.AccessDeniedException;
import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.UnloadAction;
import de.obrivik.rest.model.job.Component;
import de.obrivik.rest.model.job.Connector;
import de.obrivik.rest.model.job.ExitStatusMixIn;
import de.obrivik.rest.model.job.JobExecutionStatus;
import de.obrivik.spring.batch.His1DataSources;
import de.obrivik.spring.batch.job.BiJobLoggingListener;
import de.obrivik.spring.batch.job.JobUtils;
import de.obrivik.spring.batch.tasklet.TaskletContext;
import de.obrivik.spring.batch.util.StepCounter;
import de.obrivik.spring.service.BatchJobDescriptionAdapter;
import de.obrivik.spring.service.JobAdapter;
import de.obrivik.spring.service.UserService;
import de.obrivik.util.PathAndFileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.DuplicateJobException;
import org.springframework.batch.core.configuration.JobFactory;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts the ETL jobs of the components and follows their runs.
 */
@RestController
@RequestMapping("/api/etl-jobs")
public class EtlJobApi extends RestControllerBase {
	static Logger logger = Logger.getLogger(EtlJobApi.class);

	/** The data source of the ETL database; jobs without an unload from a source system run for it. */
	public static final String ETL_DATA_SOURCE = "eduetl";

	@Autowired
	JobAdapter jobAdapter;

	@Autowired
	BatchJobDescriptionAdapter batchJobDescriptionAdapter;

	@Autowired
	JobExplorer jobExplorer;

	@Autowired
	JobLauncher jobLauncher;

	/**
	 * Used only by installModuleFunctions, while jobLauncher serves createJobWith; with two
	 * JobLauncher beans, Spring matches each field to a bean by the field name.
	 */
	@Autowired
	JobLauncher syncJobLauncher;

	@Autowired
	JobRegistry jobRegistry;

	@Autowired
	His1DataSources dataSources;

	@Autowired
	UserService userService;

	/** The runs this launcher started, by job execution id, for the live log and progress. */
	private final Map<Long, BiJobLoggingListener> logListeners = new ConcurrentHashMap<>();
	/**
	 * Internal step counts of tasklets, by job execution id, added to the executed step count in
	 * getStatus; filled and emptied together with logListeners.
	 */
	private final Map<Long, TaskletContext> taskletContexts = new ConcurrentHashMap<>();

	/**
	 * Reads the JSON status column of job_log; the mix-in adapts ExitStatus for Jackson, and
	 * properties unknown to JobExecutionStatus are skipped rather than failing the read.
	 */
	private final ObjectMapper statusReader = new ObjectMapper().addMixIn(ExitStatus.class, ExitStatusMixIn.class)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Gives the exception handlers of RestControllerBase this class's logger.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Starts a job by its id (e.g. ab_load_and_transform) or the regular job of a component (its
	 * unload, load and transform job, or load and transform alone without unload) and answers the
	 * id of the job execution.
	 */
	@RequestMapping(method = RequestMethod.POST, path = "")
	public Long createJobWith(@RequestParam("componentOrJobId") String componentOrJobId,
			@RequestParam(value = "startContext", defaultValue = "MANUELL") JobExecutionInfo.JobStartContext startContext) {
		userService.checkEtlJobRights();
		// Rights for the component abbreviation taken from the id are checked before any job is
		// looked up or built; a refusal throws AccessDeniedException, which the base class answers
		// with 403.
		checkComponentRights(ContainerNode.JobType.getComponentAbbreviationFromJobName(componentOrJobId));
		ContainerNode root = findJob(componentOrJobId);
		// A null tree covers every lookup failure in findJob; the base class answers the error
		// with 400.
		if (root == null) {
			throw new InputValidationError("No job " + componentOrJobId);
		}
		// Registration happens before the launch and replaces any factory already registered under
		// this job name.
		register(componentOrJobId, root.name);
		// Answers -1 if the launch failed; a failure while building the job propagates as a
		// RuntimeException instead.
		return launch(root, startContext, jobLauncher);
	}

	/**
	 * Resolves the id as a job of a known job type through getJobById, or otherwise as a
	 * component. For a component, its complete unload, load and transform job is tried first; if
	 * that throws, its load and transform job is used. Any RuntimeException from these lookups is
	 * logged as a warning and turned into null, so every caller has to test the result.
	 */
	private ContainerNode findJob(String componentOrJobId) {
		try {
			if (ContainerNode.JobType.getJobTypeForName(componentOrJobId) != ContainerNode.JobType.unknown) {
				return jobAdapter.getJobById(componentOrJobId);
			}
			try {
				return jobAdapter.getCompleteJob(componentOrJobId);
			} catch (RuntimeException noUnload) {
				return jobAdapter.getLoadAndTransformJob(componentOrJobId);
			}
		} catch (RuntimeException e) {
			logger.warn("No job " + componentOrJobId + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Launches a built job with the job parameters that JobUtils.getJobExecutionStatus reads and a
	 * unique run id; answers the job execution id, or -1 if the launch failed.
	 */
	public Long startJob(Job job, Long countTotalSteps, JobExecutionInfo.JobStartContext startContext, JobLauncher launcher) {
		// countTotalSteps feeds the progress that JobUtils reports. The random run.id makes every
		// parameter set unique, so Spring Batch creates a new job instance instead of refusing to
		// rerun a completed one.
		JobParametersBuilder params = new JobParametersBuilder().addLong("countTotalSteps", countTotalSteps)
				.addString("run.id", UUID.randomUUID().toString());
		// Without a start context, the START_CONTEXT parameter is simply left out.
		if (startContext != null) {
			params.addString("START_CONTEXT", startContext.toString());
		}
		try {
			JobExecution execution = launcher.run(job, params.toJobParameters());
			logger.info("Started job " + job.getName() + " as execution " + execution.getId());
			return execution.getId();
		} catch (Exception e) {
			logger.error("Couldn't start job " + job.getName(), e);
			// Every launch exception ends here, so -1L is the only failure signal callers see.
			return -1L;
		}
	}

	/**
	 * The status of a run. While this launcher knows the run, log holds the log lines written since
	 * the last call; after that, the status and the whole log stored in job_log.
	 */
	@RequestMapping(method = RequestMethod.GET, path = "/executions/{jobExecutionId}")
	public JobExecutionStatus getStatus(@PathVariable("jobExecutionId") Long jobExecutionId) {
		userService.checkEtlJobRights();
		JobExecution execution = jobExplorer.getJobExecution(jobExecutionId);
		if (execution == null) {
			throw new InputValidationError("No job execution " + jobExecutionId);
		}
		// A listener exists only for runs launched here that were still running after launch and
		// have not yet been reported as stopped.
		BiJobLoggingListener logListener = logListeners.get(jobExecutionId);
		JobExecutionStatus status = null;
		// Only a stopped run that is no longer tracked is looked up in job_log, by its job
		// instance id. A tracked run always gets the live status, so its last log section is still
		// delivered.
		if (logListener == null && !execution.isRunning()) {
			status = readStoredStatus(execution.getJobInstance().getInstanceId());
		}
		// The live status, which is also the fallback when job_log has no row or an unreadable
		// one.
		if (status == null) {
			status = JobUtils.getJobExecutionStatus(execution, jobExplorer);
			TaskletContext taskletContext = taskletContexts.get(jobExecutionId);
			if (taskletContext != null) {
				status.incrementExecutedStepsCount(taskletContext.getInternalStepsExecutedCount());
			}
			if (logListener != null) {
				status.log = logListener.getNextLogSection();
			}
			// The first poll that sees the run stopped delivers the final log section and drops
			// both entries. Later polls read job_log, or get the live status without a log if
			// there is no row.
			if (!execution.isRunning()) {
				logListeners.remove(jobExecutionId);
				taskletContexts.remove(jobExecutionId);
			}
		}
		// Overwritten even for a stored status, so the BatchStatus always comes from the current
		// execution.
		status.status = execution.getStatus();
		if (status.startTime != null) {
			// Duration in milliseconds is the end minus the start, or now minus the start while
			// there is no end time; a run started 5 s ago with no end gives 5000.
			status.duration = (status.endTime != null ? status.endTime.getTime() : System.currentTimeMillis()) - status.startTime.getTime();
		}
		return status;
	}

	/**
	 * Returns null when job_log has no row for the instance or its JSON can't be read, so that
	 * getStatus falls back to the live status. Only the first row is used.
	 */
	private JobExecutionStatus readStoredStatus(Long jobInstanceId) {
		JdbcTemplate jt = new JdbcTemplate(dataSources.get(ETL_DATA_SOURCE));
		List<Map<String, Object>> rows = jt.queryForList("SELECT log, status FROM job_log WHERE job_instance_id = ?", jobInstanceId);
		if (rows.isEmpty()) {
			return null;
		}
		try {
			JobExecutionStatus status = statusReader.readValue((String) rows.get(0).get("status"), JobExecutionStatus.class);
			status.log = (String) rows.get(0).get("log");
			return status;
		} catch (Exception e) {
			logger.warn("Couldn't read status of job instance " + jobInstanceId + " from job_log", e);
			return null;
		}
	}

	/**
	 * The modules with their load and unload flags, their systeminfo entry and their jobs as
	 * connectors, as far as the user may start them.
	 */
	@RequestMapping(method = RequestMethod.GET, path = "/components")
	public List<Component> getAllComponentAndConnectorDetails() {
		userService.checkEtlJobRights();
		JdbcTemplate jt = new JdbcTemplate(dataSources.get(ETL_DATA_SOURCE));
		List<Component> components = new ArrayList<>();
		for (String abbreviation : PathAndFileUtils.getModules()) {
			Component details = jobAdapter.getComponentWithLoadAndUnloadDetails(abbreviation);
			// The system info id comes from the module's XML; a missing id becomes 0, which is
			// then still queried in systeminfo.
			Integer sid = PathAndFileUtils.getSystemInfoId(PathAndFileUtils.readXml(abbreviation, true));
			int systeminfoId = sid == null ? 0 : sid;
			List<Map<String, Object>> systeminfo = jt.queryForList("SELECT name, datum FROM systeminfo WHERE tid = ?", systeminfoId);
			// Without a systeminfo row, the module's abbreviation serves as its name and its date
			// stays null.
			String name = systeminfo.isEmpty() ? abbreviation : (String) systeminfo.get(0).get("name");
			List<ContainerNode> jobs = List.of();
			try {
				// If the jobs can't be read, the error is logged and the module is still listed,
				// with no connectors and the ETL database.
				jobs = jobAdapter.getJobsForComponent(abbreviation);
			} catch (RuntimeException e) {
				logger.error("Couldn't read the jobs of " + abbreviation, e);
			}
			// The first job whose source is not eduetl sets the component's database; with jobs
			// whose sources are eduetl and then X, the result is X.
			String database = jobs.stream().map(EtlJobApi::sourceDataSource).filter(ds -> !ETL_DATA_SOURCE.equals(ds)).findFirst()
					.orElse(ETL_DATA_SOURCE);
			Component component = new Component(name, abbreviation, systeminfoId, database,
					systeminfo.isEmpty() ? null : (Date) systeminfo.get(0).get("datum"), details.isUnload(), details.isLoad(),
					dataSources.containsKey(database), !systeminfo.isEmpty());
			// One connector per job, all of them carrying the component's database.
			for (ContainerNode job : jobs) {
				Connector connector = new Connector(job.name, database, job.getJobType(), null, job.id);
				connector.setDescription(job.getDescription());
				component.addChild(connector);
			}
			components.add(component);
		}
		// Rights are applied last, so the details of every module are read even if the user is
		// shown only a few.
		return userService.filterComponents(components);
	}

	/**
	 * Runs the container install_functions of the component's install job (its database
	 * functions) and waits for it.
	 */
	@RequestMapping(method = RequestMethod.POST, path = "/components/{abbreviation}/module-functions")
	public void installModuleFunctions(@PathVariable("abbreviation") String abbreviation) {
		userService.checkEtlJobRights();
		checkComponentRights(abbreviation);
		ContainerNode installJob;
		// With no install job, the request ends without error and only a warning is logged.
		try {
			installJob = jobAdapter.getInstallUpgradeJob(abbreviation);
		} catch (RuntimeException e) {
			logger.warn("No install job for " + abbreviation + ": " + e.getMessage());
			return;
		}
		// Only direct children are searched, and the first name ending in " install_functions"
		// wins. That child must be a ContainerNode, or the cast below fails with a
		// ClassCastException.
		ActionNode functions = installJob.getActions().stream().filter(a -> a.name.endsWith(" install_functions")).findFirst().orElse(null);
		if (functions == null) {
			logger.info("No module functions in " + installJob.name);
			return;
		}
		// Unlike createJobWith, nothing is registered in the JobRegistry for this launch.
		launch((ContainerNode) functions, JobExecutionInfo.JobStartContext.MANUELL, syncJobLauncher);
	}

	private Long launch(ContainerNode root, JobExecutionInfo.JobStartContext startContext, JobLauncher launcher) {
		// created on this thread: its log filter takes this thread and the launcher's TaskExecutor threads
		BiJobLoggingListener logListener = new BiJobLoggingListener(root.name, root.getJobSource());
		// The counter is filled while the tree is built, so its count is read only after build.
		StepCounter stepCounter = new StepCounter();
		TaskletContext taskletContext = new TaskletContext();
		Job job = build(root, logListener, stepCounter, taskletContext);
		Long jobExecutionId = startJob(job, stepCounter.getCount().longValue(), startContext, launcher);
		// If the launch failed, the listener gets afterJob(null), since no job run will ever call
		// it.
		if (jobExecutionId == -1L) {
			logListener.afterJob(null);
		} else if (jobExplorer.getJobExecution(jobExecutionId).isRunning()) {
			logListeners.put(jobExecutionId, logListener);
			taskletContexts.put(jobExecutionId, taskletContext);
		}
		return jobExecutionId;
	}

	private Job build(ContainerNode root, BiJobLoggingListener logListener, StepCounter stepCounter, TaskletContext taskletContext) {
		try {
			// The tree's source data source is determined here once, for the whole job.
			return batchJobDescriptionAdapter.transformToBatchJob(root, sourceDataSource(root), stepCounter, logListener, taskletContext);
		} catch (Exception e) {
			// The listener is ended before rethrowing, because no run will follow a failed build.
			logListener.afterJob(null);
			throw new RuntimeException("Couldn't build job " + root.name, e);
		}
	}

	/**
	 * The job locator of Quartz and the job operator find the jobs started here by their name; each
	 * lookup builds the job anew from its description.
	 */
	private synchronized void register(String componentOrJobId, String jobName) {
		// Unregister comes first because register throws DuplicateJobException for a name already
		// taken; synchronized keeps two requests from interleaving between the two calls.
		jobRegistry.unregister(jobName);
		try {
			jobRegistry.register(new JobFactory() {
				@Override
				public Job createJob() {
					// Each lookup resolves the id again and builds with fresh helpers, so the job
					// reflects the current description; these runs are not tracked in the two
					// maps.
					ContainerNode root = findJob(componentOrJobId);
					return build(root, new BiJobLoggingListener(root.name, root.getJobSource()), new StepCounter(), new TaskletContext());
				}

				@Override
				public String getJobName() {
					return jobName;
				}
			});
		} catch (DuplicateJobException e) {
			logger.warn("Couldn't register job " + jobName, e);
		}
	}

	/**
	 * The data source a job runs for: the configured source system of its first unload, else the
	 * ETL database.
	 */
	private static String sourceDataSource(ActionNode node) {
		// An unload with a null or blank data source counts like any other leaf and yields eduetl.
		if (node instanceof UnloadAction unload && unload.dataSource != null && !unload.dataSource.isBlank()) {
			return unload.dataSource;
		}
		// Depth-first, the first child whose result is not eduetl wins; for children [SqlAction,
		// container[unload with source A]], the answer is A.
		if (node instanceof ContainerNode container) {
			for (ActionNode child : container.getActions()) {
				String source = sourceDataSource(child);
				if (!ETL_DATA_SOURCE.equals(source)) {
					return source;
				}
			}
		}
		return ETL_DATA_SOURCE;
	}

	private void checkComponentRights(String abbreviation) {
		// The rights check wraps the bare abbreviation in a one-element list; an empty filtered
		// list means the right is missing.
		if (userService.filterComponents(List.of(new Component(abbreviation))).isEmpty()) {
			throw new AccessDeniedException("No right to run the jobs of " + abbreviation);
		}
	}
}
