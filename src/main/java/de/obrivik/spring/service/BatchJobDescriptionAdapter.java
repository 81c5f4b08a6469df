/*
 * Converts a tree of job-description nodes into a runnable Spring Batch Job. transformToBatchJob
 * walks a container's children in order and asks createStep for one Step per child. createStep
 * recurses into nested containers, builds each as its own job and wraps it in a JobStep; leaf
 * actions go to helper builders that wrap either a tasklet or a chunk-oriented reader/writer pair.
 * A node that is inactive, names a data source that is unknown or does not match, or fails the
 * driver check yields no step and is skipped. Every built step adds to the shared StepCounter and
 * registers its progress with the TaskletContext; a top-level job given a logging listener also
 * writes its final status and log text into job_log.
 */
package de.obrivik.spring.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.dbt.DbtWrapper;
import de.obrivik.dbt.UnsupportedPythonVersionException;
import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.ExecuteActionGroupAction;
import de.obrivik.job.ExecuteDbtAction;
import de.obrivik.job.ExecuteSQLFluffAction;
import de.obrivik.job.ExtractAction;
import de.obrivik.job.KettleAction;
import de.obrivik.job.LoadAction;
import de.obrivik.job.LoadEtlRoutinesAction;
import de.obrivik.job.LoadMondrianSchemaAction;
import de.obrivik.job.RemoveSpringBatchHistoryAction;
import de.obrivik.job.SqlAction;
import de.obrivik.job.SqlActionNoSxPool;
import de.obrivik.job.SqlScriptAction;
import de.obrivik.job.Timestamp;
import de.obrivik.job.TransferAction;
import de.obrivik.job.UnloadAction;
import de.obrivik.job.UnloadParams;
import de.obrivik.job.UpdateMetadataAction;
import de.obrivik.job.UpgradeDbFormsConfigAction;
import de.obrivik.rest.model.job.JobExecutionStatus;
import de.obrivik.spring.batch.His1DataSources;
import de.obrivik.spring.batch.job.BiJobLoggingListener;
import de.obrivik.spring.batch.job.JobUtils;
import de.obrivik.spring.batch.reader.JdbcExtractReader;
import de.obrivik.spring.batch.reader.JdbcUnloadReader;
import de.obrivik.spring.batch.tasklet.ActionGroupTasklet;
import de.obrivik.spring.batch.tasklet.ExecuteDbtTasklet;
import de.obrivik.spring.batch.tasklet.ExecuteKettleTasklet;
import de.obrivik.spring.batch.tasklet.ExecuteSQLFluffTasklet;
import de.obrivik.spring.batch.tasklet.ExecuteSqlScriptTasklet;
import de.obrivik.spring.batch.tasklet.ExecuteSqlTasklet;
import de.obrivik.spring.batch.tasklet.LoadEtlRoutinesTasklet;
import de.obrivik.spring.batch.tasklet.LoadMondrianSchemaTasklet;
import de.obrivik.spring.batch.tasklet.PgCopyLoadTasklet;
import de.obrivik.spring.batch.tasklet.RemoveSpringBatchHistoryTasklet;
import de.obrivik.spring.batch.tasklet.SqlScriptActionNoSxPoolTasklet;
import de.obrivik.spring.batch.tasklet.TaskletContext;
import de.obrivik.spring.batch.tasklet.UnloadParamReaderTasklet;
import de.obrivik.spring.batch.tasklet.UpdateMetadataTasklet;
import de.obrivik.spring.batch.tasklet.UpgradeDbConfigTasklet;
import de.obrivik.spring.batch.util.BatchUtils;
import de.obrivik.spring.batch.util.StepCounter;
import de.obrivik.spring.batch.util.ObrivikRowMapper;
import de.obrivik.spring.batch.writer.TypeinferringJdbcBatchItemWriter;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.job.AbstractJob;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.FlowJobBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.builder.JobFlowBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.JobStepBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.core.step.job.JobParametersExtractor;
import org.springframework.batch.core.step.tasklet.MethodInvokingTaskletAdapter;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.transform.LineAggregator;
import org.springframework.batch.item.file.transform.PassThroughLineAggregator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * BatchJobDescriptionAdapter transforms a OBRIVIK job description (ContainerNode of ActionNodes)
 * to a Spring Batch Job.
 * Some steps (like SqlActions) are only added to the job if their data source matches the
 * given dataSource.
 */

@Service
public class BatchJobDescriptionAdapter {
	/**
	 * Items per transaction in the chunk-oriented steps (unload, extract and the non-COPY load);
	 * each chunk of up to 1000 rows is read, written and committed together.
	 */
	private static final int CHUNK_SIZE = 1000;

	static Logger logger = LoggerFactory.getLogger(BatchJobDescriptionAdapter.class);
	
	/**
	 * Shared by every tasklet and chunk step built here, including the dummy step.
	 */
	@Autowired
	PlatformTransactionManager transactionManager;

    @Autowired
    JobLauncher jobLauncher;

	/**
	 * Used only after a logged job finishes, to assemble the JobExecutionStatus that is serialized
	 * into job_log.
	 */
	@Autowired
	JobExplorer jobExplorer;

    @Autowired
    JobLauncher syncJobLauncher;

    @Autowired
	JobRepository jobRepository;
    
    @Autowired
    JobRegistry jobRegistry;
    
    @Autowired
	DbtWrapper dbtWrapper;
    
    @Autowired
    DbMetaAdapter dbMetaAdapter;
    
    /**
     * Name-to-DataSource lookup for every step; "eduetl" is the fallback for SQL actions without a
     * data source and the fixed target of timestamp, transfer, dbt, metadata, history cleanup and
     * the job_log write.
     */
    @Autowired
    private His1DataSources dataSources;

    /**
     * When false, the logging listener is not attached and the start message is not logged, but
     * the after-job listener that writes job_log is still added whenever a listener object is
     * passed in.
     */
    private boolean logJobToFile = true;
    
    
    /**
     * Returns a dummy job when the root has no children or none of them yields a step; otherwise
     * builds one flow named after the root. The counter and context are passed on to every
     * createStep call, so they accumulate across nested containers.
     */
    public Job transformToBatchJob(ContainerNode root, String dataSourceName, StepCounter stepCounter,
            BiJobLoggingListener jobLoggingListener, TaskletContext taskletContext) throws UnsupportedPythonVersionException {
    	List<ActionNode> children = root.getActions();
    	
		JobBuilder jb = new JobBuilder(root.name, jobRepository);
		if (jobLoggingListener != null && logJobToFile) {
			jb.listener(jobLoggingListener);
			logger.info("Start conversion to batch job for " + root.name);
		}
		// Finds the first child that actually yields a step; children skipped here are consumed.
		// Example: children [inactive A, B, C] gives startStep from B, startIndex 2, and the loop
		// below continues with C.
		if (children != null && children.size() > 0) {
			int startIndex = 0;
			Step startStep = null;
			ActionNode previousAction = null;
			while (startStep == null && startIndex < children.size()) {
				previousAction = children.get(startIndex);
				startStep = createStep(previousAction, dataSourceName, stepCounter, taskletContext); // first action should be taken
				startIndex++;
			}
			if (startStep == null) {
				// nothing left to start
				return createDummyJob(jobRepository);
			}
			FlowBuilder<Flow> fb = new FlowBuilder<Flow>(root.name);
			fb.start(startStep);
			// previousAction is reassigned for every child, even one that produced no step, so a
			// skipped node still decides how the next step is wired.
			for (ActionNode child : children.subList(startIndex, children.size())) {
				Step step = createStep(child, dataSourceName, stepCounter, taskletContext);
				if (step != null) {
					// After a container that does not ignore errors, next() moves on only if that
					// container completed; FlowBuilder treats any other outcome as a flow failure.
					// Otherwise STOPPED ends the flow and every other exit code, including FAILED,
					// continues to the step, so one failed leaf action does not halt the chain.
					if (previousAction != null && 
							previousAction instanceof ContainerNode && 
							!((ContainerNode) previousAction).isIgnoreErrors()) {
						fb.next(step);
					} else {
						fb.on("STOPPED").stop();
						fb.on("*").to(step);
					}
				}
				previousAction = child;
			}
			// Closing transitions for the last step: STOPPED stops the flow and anything else ends
			// it normally, so failures are not reflected in the flow's own outcome.
			fb.on("STOPPED").stop();			
			fb.on("*").end();
			Flow flow = fb.build();
			JobFlowBuilder jfb = jb.start(flow);
			FlowJobBuilder job = jfb.end();
			// Nested containers are built with a null listener, so only the top-level job gets
			// this job_log writer.
			if (jobLoggingListener != null) {
				job = job.listener(new JobExecutionListener() {
					public void beforeJob(JobExecution jobExecution) {
					}
					public void afterJob(JobExecution jobExecution) {
						if (jobExecution.getExitStatus().getExitCode().equals(ExitStatus.STOPPED.getExitCode())) {
							logger.warn("Jobexecution STOPPED! "+jobExecution);
						}
						// Because the "*" transitions let the flow end normally after failed
						// steps, the job is marked FAILED here as soon as any one step execution
						// exited FAILED.
						for(StepExecution se:jobExecution.getStepExecutions()) {
							if (se.getExitStatus().getExitCode().equals(ExitStatus.FAILED.getExitCode())) {
								jobExecution.setStatus(BatchStatus.FAILED);
								jobExecution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode()));
								break;
							}
						}

						// The job_log row is keyed by job instance id and written to the eduetl
						// data source.
						Long jobInstanceId = jobExecution.getJobInstance().getInstanceId();
						JdbcTemplate jt = new JdbcTemplate(dataSources.get("eduetl"));
						JobExecutionStatus jobExecutionStatus = JobUtils.getJobExecutionStatus(jobExecution, jobExplorer);
						ObjectMapper mapper = new ObjectMapper();
						// Make status + logfile + entry into job_log
						String statusJson = "{}";
						try {
							statusJson = mapper.writeValueAsString(jobExecutionStatus);
						} catch (JsonProcessingException e) {
							logger.error("Couldn't write JobExecutionStatus to JSON", e);
						}
						File logFile = jobLoggingListener.getLogFile();
						logger.info("Logfile: "+logFile.getAbsolutePath());
						// If the log file can't be read, this placeholder text is stored as the
						// log instead.
						String log = "ERROR READING LOGFILE " + logFile.getAbsolutePath();
						try {
							log = Files.readString(logFile.toPath());
						} catch (IOException e) {
							logger.error("Couldn't read logfile {}", logFile.getAbsolutePath());
						}
						// Any error from the job_log write is caught and logged as a warning, so
						// the listener returns normally.
						try {
							// To avoid duplicate key error: update if exists, otherwise insert
							boolean entryAlreadyExists = jt.queryForObject("SELECT COUNT(*) FROM job_log WHERE job_instance_id="+jobInstanceId,Integer.class)> 0;
							if (entryAlreadyExists) { 
								jt.update("UPDATE JOB_LOG set log = ?, status = ? WHERE job_instance_id = ?", new Object[] {log, statusJson, jobInstanceId});
							} else {
								jt.update("INSERT INTO JOB_LOG (job_instance_id, log, status) VALUES(?, ?, ?)",new Object[] {jobInstanceId, log, statusJson});
							}
						} catch (Exception e) {
							logger.warn("Could not update job_log table:", e);
						}
					}
				});
			}
			// preventRestart makes Spring Batch refuse to restart a finished instance of this job.
			return job.preventRestart().build();
		} else {
			// No children -> do nothing
			return createDummyJob(jobRepository);
		}
	}

    /**
     * Returns null for an inactive node or for an action filtered out by data source, driver or
     * version checks; any unknown node type throws. Container nodes return before the counter
     * block, so a container adds nothing itself; only its children count, during the recursive
     * build.
     */
    Step createStep(ActionNode node, String dataSourceName, StepCounter stepCounter, TaskletContext taskletContext) throws UnsupportedPythonVersionException {
		if (node.active == false) return null; // ignore inactive flows
		StepBuilder stepBuilder = new StepBuilder(node.name, jobRepository);
		StepData stepData = null;
		if (node instanceof ContainerNode) {
			final ContainerNode container = (ContainerNode)node;
			// Recurses with the same counter and context; the nested job is built without a
			// logging listener.
			AbstractJob job = (AbstractJob) transformToBatchJob(container, dataSourceName, stepCounter, null, taskletContext);
			job.registerJobExecutionListener(new JobExecutionListener() {

				@Override
				public void beforeJob(JobExecution jobExecution) {
					// do nothing
				}

				@Override
				public void afterJob(JobExecution jobExecution) {
					// A JobStep takes its exit status from the inner job's execution, so this
					// makes a nested container report FAILED to the outer flow when any of its
					// steps failed, and STOPPED when it was stopped.
					ExitStatus exitStatus = ExitStatus.STOPPED.getExitCode().equals(jobExecution.getExitStatus().getExitCode()) ? ExitStatus.STOPPED : ExitStatus.COMPLETED;
			    	for (StepExecution childStepExecution : jobExecution.getStepExecutions()) {
						if (childStepExecution.getExitStatus().getExitCode().equals(ExitStatus.FAILED.getExitCode())) {
							exitStatus = ExitStatus.FAILED;
							break;
						}
					}
	    			logger.debug("Job finished: "+jobExecution.getJobInstance().getJobName()+" with status "+exitStatus);
					jobExecution.setExitStatus(exitStatus);
				}					    	
		    });
			JobStepBuilder jsb = stepBuilder.job(job);
			// Only then is a custom extractor set; it copies the container's map into string job
			// parameters each time the step runs, reading the map at run time rather than at build
			// time.
			if (container.hasParameters()) {
    			JobParametersExtractor jpe = new JobParametersExtractor(){
    				@Override
    				public JobParameters getJobParameters(Job job, StepExecution sE) {
    					JobParametersBuilder jpb = new JobParametersBuilder();
						Map<String, String> params = container.getParameters();
						for(String key:params.keySet()) {
							String val = params.get(key);
							jpb.addString(key, val);
						}						
    					return jpb.toJobParameters();
    				}
    			};
    			jsb.parametersExtractor(jpe);
			}
			return jsb.build();
		}
		if (node instanceof LoadAction) {
			stepData = createLoadStep(stepBuilder, (LoadAction) node);
		} else if (node instanceof KettleAction) {
			stepData = createKettleStep(stepBuilder, (KettleAction)node);
		} else if (node instanceof SqlAction ) {
			SqlAction sqlAction = (SqlAction)node;
			String sqlActionDataSource = sqlAction.dataSource;
			String databaseSystem = sqlAction.databaseSystem;
			// && binds tighter than ||, so the last two conditions form one clause. The action
			// runs with no data source, with "eduetl", or with a configured source equal to the
			// current dataSourceName. Example: action source "x", current "y" means no step, even
			// if "x" is configured.
			if (sqlActionDataSource == null || sqlActionDataSource.isEmpty() || 
					"eduetl".equals(sqlActionDataSource) ||
					// For additional configured datasources, only execute if matching current datasource name
					dataSources.containsKey(sqlActionDataSource) && dataSourceName.equals(sqlActionDataSource)) {
				// An empty or missing data source name falls back to eduetl.
				DataSource ds = dataSources.get(sqlActionDataSource == null || sqlActionDataSource.isEmpty() ? "eduetl" : sqlActionDataSource);
				// A missing data source or a mismatched driver leaves stepData null, so the action
				// is skipped.
				if ((ds != null) && driverMatchesDatabaseSystem(ds, databaseSystem)) {
					stepData = createSqlStep(stepBuilder, sqlAction, ds);
				}
			}
		} else if (node instanceof SqlScriptAction ) {
			SqlScriptAction sqlScriptAction = (SqlScriptAction)node;
			stepData = createSqlScriptStep(stepBuilder, sqlScriptAction);
		} else if (node instanceof SqlActionNoSxPool ) {
			SqlActionNoSxPool sqlActionNoSxPool = (SqlActionNoSxPool)node;
			stepData = createSqlActionNoSxPool(stepBuilder, sqlActionNoSxPool);
		} else if (node instanceof TransferAction ) {
			stepData = createTransferStep(stepBuilder, (TransferAction)node);
		} else if (node instanceof UnloadAction ) {
			UnloadAction unloadAction = (UnloadAction)node;

			// A blank data source is written back into the node as the current dataSourceName, so
			// the node keeps that value afterwards.
			if (unloadAction.dataSource == null || unloadAction.dataSource.isBlank()) {
				unloadAction.dataSource = dataSourceName;
			}
			// Runs when the unload targets the current data source, or when its data source or
			// variable source is eduetl. Example: dataSource "eduetl" while building for "y" still
			// yields a step.
			if (unloadAction.dataSource.equals(dataSourceName) || "eduetl".equals(unloadAction.dataSource) || "eduetl".equals(unloadAction.sqlVarSource)) {
				DataSource ds = dataSources.get(unloadAction.dataSource);
				if ((ds != null) && driverMatchesDatabaseSystem(ds, unloadAction.databaseSystem)) {
					// component version of the source system, read from unload_params
					String vers = getUnloadParamVersion(unloadAction.systemInfoId.toString());
					stepData =createUnloadStep(stepBuilder, unloadAction, vers);
				}
			}
		} else if (node instanceof UnloadParams ) {
			stepData = createUnloadParamsStep(stepBuilder, ((UnloadParams)node).systemInfoId);
		} else if (node instanceof ExtractAction ) {
			stepData = createExtractStep(stepBuilder, (ExtractAction)node);
		} else if (node instanceof Timestamp ) {
			stepData = createTimestampStep(stepBuilder, ((Timestamp)node).systemInfoId);
		} else if (node instanceof LoadEtlRoutinesAction) {
			LoadEtlRoutinesAction lera = (LoadEtlRoutinesAction) node;
			stepData = createLoadEtlRoutinesStep(stepBuilder, lera.component);
		}  else if (node instanceof LoadMondrianSchemaAction) {
			stepData = createLoadMondrianSchemaStep(stepBuilder);
		}  else if (node instanceof UpgradeDbFormsConfigAction) {
			UpgradeDbFormsConfigAction config = (UpgradeDbFormsConfigAction) node;
			stepData = createUpgradeDbFormsConfigStep(stepBuilder, config.component);
		} else if (node instanceof ExecuteDbtAction) {
			ExecuteDbtAction eda = (ExecuteDbtAction) node;
			stepData = createExecuteDbtStep(stepBuilder, eda.dbtProject, eda.select, eda.test);
		} else if (node instanceof UpdateMetadataAction) {
			UpdateMetadataAction umd = (UpdateMetadataAction) node;
			stepData = createUpdateMetadataStep(stepBuilder, umd.dbtProject);
		} else if (node instanceof ExecuteSQLFluffAction) {
			ExecuteSQLFluffAction sqlFluffAction = (ExecuteSQLFluffAction) node;
			stepData = new StepData(stepBuilder.tasklet(new ExecuteSQLFluffTasklet(dbtWrapper, sqlFluffAction.dbtProject), transactionManager).build());
		} else if (node instanceof RemoveSpringBatchHistoryAction) {
			RemoveSpringBatchHistoryTasklet rsbht = new RemoveSpringBatchHistoryTasklet();
			rsbht.setJdbcTemplate(new JdbcTemplate(dataSources.get("eduetl")));
			stepData = new StepData(stepBuilder.tasklet(rsbht, transactionManager).build());
		} else if (node instanceof ExecuteActionGroupAction) {
			stepData = new StepData(stepBuilder.tasklet(new ActionGroupTasklet(dbMetaAdapter), transactionManager).build());
		} else {
			throw new RuntimeException("No ActionNode type for "+node.getClass());
		}
		if (stepData != null) {
			// A stepCount of 0 is counted as one step, so every built leaf step advances the
			// counter by at least 1.
			stepCounter.increment(stepData.stepCount == 0 ? 1 : stepData.stepCount);
			taskletContext.registerInternalProgress(stepData.internalProgress);
			return stepData.step;
		} else {
			return null;
		}
	}

	/**
	 * Looks up the data source by the action's database field and skips the action when that name
	 * is unknown; the script path has its parameters substituted before the file resource is
	 * built.
	 */
	private StepData createSqlActionNoSxPool(StepBuilder stepBuilder, SqlActionNoSxPool sqlActionNoSxPool) {
		DataSource ds = getDataSource(sqlActionNoSxPool.database, "SqlActionNoSxPool "+sqlActionNoSxPool.name).orElse(null);
		if (ds == null) return null;
		SqlScriptActionNoSxPoolTasklet tasklet = new SqlScriptActionNoSxPoolTasklet(ds);
		// Substitute parameters
		File file = new File(PathAndFileUtils.substituteParamStrings(sqlActionNoSxPool.sqlScriptPath));
		
		EncodedResource res = new EncodedResource(new FileSystemResource(file));
		tasklet.setSqlScript(res);
		return new StepData(stepBuilder.tasklet(tasklet, transactionManager).build());
	}

	private StepData createUpdateMetadataStep(StepBuilder stepBuilder, String dbtProject) {
		UpdateMetadataTasklet updateMetadataTasklet = new UpdateMetadataTasklet(dbtProject, dataSources.get("eduetl"));
		return new StepData(stepBuilder.tasklet(updateMetadataTasklet, transactionManager).build());
	}

	private StepData createUpgradeDbFormsConfigStep(StepBuilder stepBuilder, String component) {
		Tasklet upgradeDbConfig = new UpgradeDbConfigTasklet(component);
		return new StepData(stepBuilder.tasklet(upgradeDbConfig, transactionManager).build());
	}

	private StepData createLoadMondrianSchemaStep(StepBuilder stepBuilder) {
		Tasklet loadMondrianSchema = new LoadMondrianSchemaTasklet();
		return new StepData(stepBuilder.tasklet(loadMondrianSchema, transactionManager).build());
	}

	private StepData createLoadEtlRoutinesStep(StepBuilder stepBuilder, String component) {
		Tasklet loadEtlRoutines = new LoadEtlRoutinesTasklet(component);
		return new StepData(stepBuilder.tasklet(loadEtlRoutines, transactionManager).build());
	}

	/**
	 * Reads unload parameters for one systeminfo id through the eduetl data source.
	 */
	private StepData createUnloadParamsStep(StepBuilder stepBuilder, Integer systemInfoId) {
		DataSource ds = getDataSource("eduetl", "Create UnloadParams").orElse(null);
		if (ds == null) return null;
		Tasklet unloadReader = new UnloadParamReaderTasklet(systemInfoId, ds);
		return new StepData(stepBuilder.tasklet(unloadReader, transactionManager).build());
	}

	private StepData createTimestampStep(StepBuilder stepBuilder, Integer systemInfoId) {
		DataSource ds = getDataSource("eduetl", "Create Timestamp").orElse(null);
		if (ds == null) return null;
		// Example: systemInfoId 7 gives "update systeminfo s set datum = now() where s.tid = 7;".
		String sql = String.format("update systeminfo s set datum = now() where s.tid = %d;", systemInfoId);
		ExecuteSqlTasklet tasklet = new ExecuteSqlTasklet(sql, ds);
		return new StepData(stepBuilder.tasklet(tasklet, transactionManager).build());
	}

	/**
	 * paramCompVersion is the version read from unload_params. With a non-empty sourceVersions
	 * list the step is built only if that list contains it. Example: ["1.0","1.1"] with version
	 * "1.2" returns null and the unload is skipped. An empty or null list means no version filter.
	 */
	private StepData createUnloadStep(StepBuilder stepBuilder, UnloadAction unloadAction, String paramCompVersion) {
		DataSource ds = getDataSource(unloadAction.dataSource, "UnloadAction "+unloadAction.name).orElse(null);
		if (ds == null) return null;
		JdbcUnloadReader<String> reader = new JdbcUnloadReader<String>();
		if (unloadAction.sourceVersions != null && !unloadAction.sourceVersions.isEmpty()) {
			// dont run if not suitable
			if (!unloadAction.sourceVersions.contains(paramCompVersion)) return null;
			reader.setSourceVersions(unloadAction.sourceVersions);
		} 
		reader.setSql(unloadAction.sql);
		reader.setDataSource(ds);
		// Rows are mapped to single strings in the ifx format and written unchanged, one line per
		// row, by the pass-through aggregator.
		reader.setRowMapper(new ObrivikRowMapper(ObrivikRowMapper.format_ifx));
		FlatFileItemWriter<String> unlWriter = new FlatFileItemWriter<>();
		unlWriter.setResource(new FileSystemResource(PathAndFileUtils.substituteParamStrings(unloadAction.unlFile)));
		unlWriter.setLineAggregator(new PassThroughLineAggregator<>());
		return new StepData(stepBuilder.<String,String>chunk(CHUNK_SIZE, transactionManager).reader(reader).writer(unlWriter).build());
	}

	/**
	 * Reads from the action's own data source, with eduetl set as the reader's target source, and
	 * formats each row as a CSV string with the default format.
	 */
	private StepData createExtractStep(StepBuilder stepBuilder, ExtractAction extractAction) {
		DataSource ds = getDataSource(extractAction.dataSource, "ExtractAction "+extractAction.name).orElse(null);
		if (ds == null) return null;
		JdbcExtractReader<String> reader = new JdbcExtractReader<String>(extractAction, dataSources.get(extractAction.dataSource));
		reader.setTargetDataSource(dataSources.get("eduetl"));
		CSVFormat format = CSVFormat.DEFAULT;
		reader.setRowMapper(new ObrivikRowMapper(format));
		FlatFileItemWriter<String> unlWriter = new FlatFileItemWriter<>();
		unlWriter.setResource(new FileSystemResource(PathAndFileUtils.substituteParamStrings(extractAction.unlFile)));
		// Removes CR and LF characters so that each record stays on one output line; a blank
		// record becomes an empty string, which the writer still writes as an empty line.
		unlWriter.setLineAggregator(new LineAggregator<>(){

			@Override
			public String aggregate(String item) {
				String stripped = item.replace("\n", "").replace("\r", "");
				if (stripped.isBlank()) {
					return "";
				} else return stripped;
			}});
		return new StepData(stepBuilder.<String,String>chunk(CHUNK_SIZE, transactionManager).reader(reader).writer(unlWriter).build());
	}
	
	private StepData createTransferStep(StepBuilder stepBuilder, TransferAction transferAction) {
		DataSource ds = getDataSource("eduetl", "TransferAction "+transferAction.name).orElse(null);
		if (ds == null) return null;
		// Both statements run against eduetl in one tasklet. Example: fromTable "a", toTable "b"
		// gives "truncate table b; insert into b select * from a".
		ExecuteSqlTasklet transfer = new ExecuteSqlTasklet("truncate table "+transferAction.toTable+"; insert into "+transferAction.toTable+" select * from "+transferAction.fromTable, ds);
		return new StepData(stepBuilder.tasklet(transfer, transactionManager).build());
	}

	/**
	 * An empty or null databaseSystem always passes. Otherwise it opens a connection while the job
	 * is being built and checks for a case-insensitive substring of the JDBC driver name. Example:
	 * "postgres" matches "PostgreSQL JDBC Driver". A connection error gives false, so the action
	 * is skipped.
	 */
	private boolean driverMatchesDatabaseSystem(DataSource ds, String databaseSystem) {
		if (databaseSystem == null || databaseSystem.isEmpty()) return true;
		try (Connection c = ds.getConnection()) {
			String driver = c.getMetaData().getDriverName().toLowerCase();
			return driver.contains(databaseSystem.toLowerCase());
		} catch (SQLException e) {
			logger.error("Couldn't get driver name for database system check!", e);
		}
		return false;
	}

	private StepData createSqlScriptStep(StepBuilder stepBuilder, SqlScriptAction sqlScriptAction) {
		DataSource ds = getDataSource(sqlScriptAction.dataSource, "SqlScriptAction "+sqlScriptAction.name).orElse(null);
		if (ds == null) return null;
		// Statement variables are resolved against a separate data source if one is named,
		// otherwise against the execution data source; an unknown name skips the step.
		DataSource varDs = (sqlScriptAction.sqlVarDataSource != null && !sqlScriptAction.sqlVarDataSource.isEmpty())
				? dataSources.get(sqlScriptAction.sqlVarDataSource)
				: ds;
		if (varDs == null) {
			logger.warn("VarDataSource not found: "+sqlScriptAction.sqlVarDataSource);
			return null;
		}
		Resource scriptResource;
		// Inline scripts are held in memory, encoded with the platform default charset.
		if (sqlScriptAction.isInline) {
			scriptResource = new ByteArrayResource(sqlScriptAction.sqlScript.getBytes());
		} else {
			// Substitute parameters
			File scriptFile = new File(PathAndFileUtils.substituteParamStrings(sqlScriptAction.sqlScript));
			// A missing script file is only warned about; the step is still built and fails at run
			// time if the file is still absent.
			if (!scriptFile.exists()) {
				logger.warn("SQL Skriptfile doesn't exist: "+sqlScriptAction.sqlScript);
			}
			scriptResource = new FileSystemResource(scriptFile);
		}
		// The driver check comes after resource setup, so a mismatch discards the prepared
		// resource and returns null.
		if (driverMatchesDatabaseSystem(ds, sqlScriptAction.databaseSystem)) {
			ExecuteSqlScriptTasklet execSqlScript = new ExecuteSqlScriptTasklet(
					scriptResource,
					ds,
					varDs);
			// Any positive limitDebugStmts turns on debug mode; 0 or less keeps the tasklet's
			// defaults.
			if (sqlScriptAction.limitDebugStmts > 0) {
				// Switch into debug mode -> limit amount of statements executed, stop immediately on any error
				execSqlScript.setLimitDebugStmts(sqlScriptAction.limitDebugStmts);
				execSqlScript.setContinueOnError(false);
			}
			return new StepData(stepBuilder.tasklet(execSqlScript, transactionManager).build());
		} else return null;
	}

	/**
	 * The execution data source has already been chosen and checked by createStep; only the
	 * variable data source is resolved here.
	 */
	private StepData createSqlStep(StepBuilder stepBuilder, SqlAction sqlAction, DataSource ds) {
		DataSource varDs = (sqlAction.sqlVarDataSource != null && !sqlAction.sqlVarDataSource.isEmpty())
				? dataSources.get(sqlAction.sqlVarDataSource)
				: ds;
		if (varDs == null) {
			logger.error("VarDataSource not found: "+sqlAction.sqlVarDataSource);
			return null;
		}
		ExecuteSqlTasklet execSql = new ExecuteSqlTasklet(
				sqlAction.sql, 
				ds,
				varDs);
		return new StepData(stepBuilder.tasklet(execSql, transactionManager).build());
	}

	/**
	 * There is no data source or driver check, so an active Kettle action always yields a step.
	 */
	private StepData createKettleStep(StepBuilder stepBuilder, KettleAction kettleAction) {
		// Substitute parameters
		File scriptFile = new File(PathAndFileUtils.substituteParamStrings(kettleAction.kettleJobPath));
		ExecuteKettleTasklet execKettleScript = new ExecuteKettleTasklet(
				new FileSystemResource(scriptFile)
				);
		return new StepData(stepBuilder.tasklet(execKettleScript, transactionManager).build());
	}

	/**
	 * dbt always runs against the eduetl data source; select and test are passed to the tasklet
	 * unchanged.
	 */
	private StepData createExecuteDbtStep(StepBuilder stepBuilder, String dbtProject, String dbtSelect, boolean dbtTest) throws UnsupportedPythonVersionException {
		ExecuteDbtTasklet execDbt = new ExecuteDbtTasklet(
		        dbtWrapper,
		        dataSources.get("eduetl"),
		        dbtProject,
		        dbtSelect,
		        dbtTest);
		return new StepData(stepBuilder.tasklet(execDbt, transactionManager).build());
	}	

	private StepData createLoadStep(StepBuilder stepBuilder, LoadAction loadAction) {
		DataSource ds = getDataSource(loadAction.database, "LoadAction "+loadAction.name).orElse(null);
		if (ds == null) return null;
		// With checkEmpty set, the load is skipped if the target table exists and holds any rows.
		if (loadAction.checkEmpty) {
			if (!tableEmpty(loadAction.tableName, ds)) {
				logger.warn("Not executing "+loadAction.name+"  because table not empty and checkEmpty=true!");
				return null;
			}
		}
		File unlFile = new File(PathAndFileUtils.substituteParamStrings(loadAction.unlFilePath));
		// Either loads the whole file in one tasklet through the Postgres COPY API, or reads it
		// line by line into String arrays and inserts them in chunks of CHUNK_SIZE through a
		// type-inferring writer.
		if (loadAction.usePostgresCopyApi) {
			PgCopyLoadTasklet upload = new PgCopyLoadTasklet(
					new FileSystemResource(unlFile),
					loadAction.delimiter,
					loadAction.tableName,
					ds,
					loadAction.refresh,
					loadAction.isCsv);
			return new StepData(stepBuilder.tasklet(upload,transactionManager).build());
		} else {
			FlatFileItemReader<String[]> csvReader = BatchUtils.createCsvReaderIfx(unlFile, loadAction.delimiter);
			TypeinferringJdbcBatchItemWriter dbTableWriter = new TypeinferringJdbcBatchItemWriter(ds, loadAction.tableName, loadAction.refresh);
			logger.info("\tdb table writer for "+ loadAction.tableName);
			return new StepData(stepBuilder.<String[],String[]>chunk(CHUNK_SIZE, transactionManager).reader(csvReader).writer(dbTableWriter).build());
		}
	}

	/**
	 * Reads the VERSION parameter for one systeminfo id from the eduetl data source; the loop
	 * keeps the last row read.
	 */
	private String getUnloadParamVersion(String systeminfo_id) {
		// LIMIT 1 allows at most one row. The result is null if there is no row or if the query
		// fails, which is logged.
		String query = "SELECT param_val FROM unload_params WHERE param_id='VERSION' AND systeminfo_id="+systeminfo_id+" LIMIT 1;";
		String versionComp = null;
		ResultSet rs = null;
		try (Connection con = dataSources.get("eduetl").getConnection()) {
			try (Statement st = con.createStatement()) {
				rs = st.executeQuery(query);
				if (rs == null) {
					return versionComp;
				}
				while (rs.next()) {
					versionComp = rs.getString(1);
				}
			}
		} catch (SQLException e) {
			logger.error("Couldn't read the VERSION of systeminfo_id " + systeminfo_id + " from unload_params", e);
		}
		return versionComp;
	}


	/**
	 * A missing table counts as empty. The existence check matches table_name in
	 * information_schema across all schemas, with the count read as a Boolean, so 0 means absent.
	 * An existing table is empty only when its row count is exactly 0.
	 */
	private static boolean tableEmpty(String tableName, DataSource dataSource) {
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		Boolean exists = jt.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_name = ? LIMIT 1", Boolean.class, tableName);
		if (Boolean.FALSE.equals(exists)) {
			// Table not existing, so "empty" for our use
			return true;
		} else {
			// Table existing, look if has rows
			Integer rowCount = jt.queryForObject("SELECT COUNT(*) FROM "+tableName, Integer.class);
			return rowCount.equals(0);
		}
	}
	
	/**
	 * Takes effect only for jobs built after the call.
	 */
	public void setLogJobToFile(boolean logJobToFile) {
		this.logJobToFile  = logJobToFile;
	}
	
	// Job with a single step that only prints a message, used when there is nothing to run
	private Job createDummyJob(JobRepository jobRepository) {
		// When the step runs, println is called on System.out by reflection with this one message
		// argument.
		MethodInvokingTaskletAdapter mita = new MethodInvokingTaskletAdapter();
		mita.setTargetObject(System.out);
		mita.setTargetMethod("println");
		mita.setArguments(new Object[] { "dummy do nothing step" });
		Step dummyStep = new StepBuilder("dummy do nothing", jobRepository).tasklet(mita, transactionManager).build();
		return new JobBuilder("dummyJob", jobRepository).start(dummyStep).build();
	}


	/**
	 * Wraps the lookup so that every caller logs the same warning, naming what needed the source.
	 * Callers turn the empty result into null and skip the action.
	 */
	private Optional<DataSource> getDataSource(String dataSourceName, String forWhat) {
		Optional<DataSource> result = Optional.empty();
		DataSource ds = dataSources.get(dataSourceName);
		if (ds != null) {
			result = Optional.of(ds);
		} else {
			logger.warn("DataSource "+dataSourceName +" not found for "+forWhat);
		}
		return result;
	}
}
