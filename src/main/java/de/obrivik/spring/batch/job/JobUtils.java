/*
 * Static helpers around Spring Batch execution data. They stop or abandon running executions,
 * purge history rows older than a cutoff with plain SQL, and turn a JobExecution into a
 * JobExecutionStatus or its parameters into Properties. The purge runs its DELETE statements over
 * the batch tables in child-to-parent order, with the table prefix filled in by getQuery, and
 * finally clears job_log rows whose job instance no longer exists. The status conversion reads the
 * countTotalSteps and START_CONTEXT job parameters and converts times with the system default
 * zone.
 */
package de.obrivik.spring.batch.job;

import de.obrivik.rest.JobExecutionInfo;
import de.obrivik.rest.model.job.JobExecutionStatus;
import de.obrivik.rest.model.job.StepExecutionStatus;
import de.obrivik.spring.batch.tasklet.RemoveSpringBatchHistoryTasklet;
import de.obrivik.spring.batch.util.StepCounter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobExecutionNotRunningException;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

public class JobUtils {

    /**
     * Each dated statement selects by the CREATE_TIME of the job execution, so the context, step
     * and parameter rows must be deleted before the JOB_EXECUTION rows that their subqueries read.
     */
    private static final String SQL_DELETE_BATCH_STEP_EXECUTION_CONTEXT = "DELETE FROM %PREFIX%STEP_EXECUTION_CONTEXT WHERE STEP_EXECUTION_ID IN (SELECT STEP_EXECUTION_ID FROM %PREFIX%STEP_EXECUTION WHERE JOB_EXECUTION_ID IN (SELECT JOB_EXECUTION_ID FROM  %PREFIX%JOB_EXECUTION where CREATE_TIME < ?))";
    private static final String SQL_DELETE_BATCH_STEP_EXECUTION = "DELETE FROM %PREFIX%STEP_EXECUTION WHERE JOB_EXECUTION_ID IN (SELECT JOB_EXECUTION_ID FROM %PREFIX%JOB_EXECUTION where CREATE_TIME < ?)";
    private static final String SQL_DELETE_BATCH_JOB_EXECUTION_CONTEXT = "DELETE FROM %PREFIX%JOB_EXECUTION_CONTEXT WHERE JOB_EXECUTION_ID IN (SELECT JOB_EXECUTION_ID FROM  %PREFIX%JOB_EXECUTION where CREATE_TIME < ?)";
    private static final String SQL_DELETE_BATCH_JOB_EXECUTION_PARAMS = "DELETE FROM %PREFIX%JOB_EXECUTION_PARAMS WHERE JOB_EXECUTION_ID IN (SELECT JOB_EXECUTION_ID FROM %PREFIX%JOB_EXECUTION where CREATE_TIME < ?)";
    private static final String SQL_DELETE_BATCH_JOB_EXECUTION = "DELETE FROM %PREFIX%JOB_EXECUTION where CREATE_TIME < ?";
    /**
     * Has no date placeholder: it removes every job instance left without any execution, including
     * instances emptied by the JOB_EXECUTION delete.
     */
    private static final String SQL_DELETE_BATCH_JOB_INSTANCE = "DELETE FROM %PREFIX%JOB_INSTANCE WHERE JOB_INSTANCE_ID NOT IN (SELECT JOB_INSTANCE_ID FROM %PREFIX%JOB_EXECUTION)";
    /**
     * The job_log table name carries no prefix; only the subquery table is prefixed, so with
     * "batch_" it reads batch_job_instance.
     */
    private static final String SQL_DELETE_JOB_LOGS = "DELETE FROM job_log WHERE job_instance_id NOT IN (SELECT job_instance_id FROM %PREFIX%job_instance)";

    /**
     * Messages from these helpers appear under RemoveSpringBatchHistoryTasklet's logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(RemoveSpringBatchHistoryTasklet.class);

    /**
     * Returns true only when stop reports success. If stop returns false or throws, abandon is
     * tried and the result stays false. A missing or finished execution returns false without any
     * call to the operator.
     */
    public static boolean terminateJobExecution(JobExplorer jobExplorer, JobOperator jobOperator, Long jobExecutionId) {
        JobExecution jobExecution = jobExplorer.getJobExecution(jobExecutionId);

        // we can only terminate jobs what are still running
        if (jobExecution != null && jobExecution.isRunning()) {
            boolean stopOk = false;
            try {
                stopOk = jobOperator.stop(jobExecutionId);
            } catch (NoSuchJobExecutionException | JobExecutionNotRunningException e) {
                logger.warn("Couldn't stop JobExecution " + jobExecutionId);
            }

            if (!stopOk) {
                try {
                    jobOperator.abandon(jobExecutionId);
                } catch (NoSuchJobExecutionException | JobExecutionAlreadyRunningException e) {
                    logger.warn("Couldn't abandon JobExecution " + jobExecutionId);
                }
            }

            return stopOk;
        }

        return false;
    }

    /**
     * Terminates every running execution of every job name the explorer knows, ignoring each
     * single result.
     */
    public static void terminateAllJobExecutions(JobExplorer jobExplorer, JobOperator jobOperator) {
        List<String> jobNames = jobExplorer.getJobNames();

        for (String jobName : jobNames) {
            Set<JobExecution> jobExecutions = jobExplorer.findRunningJobExecutions(jobName);

            for (JobExecution jobExecution : jobExecutions) {
                terminateJobExecution(jobExplorer, jobOperator, jobExecution.getId());
            }
        }
    }

    /**
     * @param days removes job execution older than this amount of days
     * @param jdbcTemplate
     */
    public static int deleteJobHistoryOlderThanDays(int days, JdbcTemplate jdbcTemplate) {
        // Uses "batch_", so %PREFIX%JOB_EXECUTION becomes batch_JOB_EXECUTION.
        return deleteJobHistoryOlderThanDays(days, jdbcTemplate, "batch_");
    }

    /**
     * Returns the sum of rows deleted over all seven statements, or 0 without deleting anything
     * when job_log is missing from schema public.
     */
    public static int deleteJobHistoryOlderThanDays(int days, JdbcTemplate jdbcTemplate, String tablePrefix) {
        int rowCount;

        // test, if a special ObriVik table exists
        boolean jobLogTableExists =
                jdbcTemplate.queryForObject("SELECT COUNT(*) = 1 FROM information_schema.tables "
                        + "WHERE table_schema='public' "
                        + "AND table_name='job_log'", Boolean.class);

        // The query yields a boolean from COUNT(*) = 1; without the job_log table even the batch
        // tables are left untouched.
        if (!jobLogTableExists) {
            logger.warn("Table job_log does not exist!");
            return 0;
        }

        // DateUtils.addDays keeps the time of day: with days = 30 run at noon, the cutoff is noon
        // 30 days earlier, and executions created before it are removed.
        int totalCount = 0;

        // determine the date X days befor now
        Date date = DateUtils.addDays(new Date(), -days);

        // if days is zero or less all rows would be deleted, even those of the currently running job,
        // so only executions older than 15 minutes are deleted in that case
        if (days <= 0) {
            logger.warn("Days set to 0 or less. Only deleting jobs older than 15 minutes.");
            date = DateUtils.addMinutes(new Date(), -15);
        }

        // A SimpleDateFormat without a pattern uses the default locale's short date and time
        // style; it is used only for this log line.
        DateFormat df = new SimpleDateFormat();
        logger.info("Remove the Spring Batch history before the {}", df.format(date));

        // This first delete still reaches step executions through STEP_EXECUTION, so it has to run
        // before that table is purged.
        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_STEP_EXECUTION_CONTEXT, tablePrefix), date);
        logger.info("Deleted rows number from the BATCH_STEP_EXECUTION_CONTEXT table: {}", rowCount);
        totalCount += rowCount;

        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_STEP_EXECUTION, tablePrefix), date);
        logger.info("Deleted rows number from the BATCH_STEP_EXECUTION table: {}", rowCount);
        totalCount += rowCount;

        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_JOB_EXECUTION_CONTEXT, tablePrefix), date);
        logger.info("Deleted rows number from the BATCH_JOB_EXECUTION_CONTEXT table: {}", rowCount);
        totalCount += rowCount;

        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_JOB_EXECUTION_PARAMS, tablePrefix), date);
        logger.info("Deleted rows number from the BATCH_JOB_EXECUTION_PARAMS table: {}", rowCount);
        totalCount += rowCount;

        // Once these rows are gone, the subqueries of the four earlier deletes would match
        // nothing, so this delete must stay after them.
        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_JOB_EXECUTION, tablePrefix), date);
        logger.info("Deleted rows number from the BATCH_JOB_EXECUTION table: {}", rowCount);
        totalCount += rowCount;

        // Runs without the date argument because this statement has no placeholder.
        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_BATCH_JOB_INSTANCE, tablePrefix));
        logger.info("Deleted rows number from the BATCH_JOB_INSTANCE table: {}", rowCount);
        totalCount += rowCount;

        rowCount = jdbcTemplate.update(getQuery(SQL_DELETE_JOB_LOGS, tablePrefix));
        logger.info("Deleted rows number from the job_log table: {}", rowCount);
        totalCount += rowCount;

        return totalCount;
    }

    /**
     * @param base the sql query
     * @param tablePrefix the table prefix
     */
    protected static String getQuery(String base, String tablePrefix) {
        // Replaces every %PREFIX% occurrence with the raw prefix text, e.g. "batch_" turns
        // "%PREFIX%STEP_EXECUTION" into "batch_STEP_EXECUTION".
        return StringUtils.replace(base, "%PREFIX%", tablePrefix);
    }

    public static JobExecutionStatus getJobExecutionStatus(JobExecution je, JobExplorer jobExplorer) {
        StepCounter stepCounter = new StepCounter();

        JobExecutionStatus jobExecutionStatus = new JobExecutionStatus();
        jobExecutionStatus.totalStepsCount = je.getJobParameters().getLong("countTotalSteps");

        Collection<StepExecution> stepExecutions = je.getStepExecutions();
        List<StepExecutionStatus> stepExecutionStatus = new ArrayList<>();
        // Each StepExecutionStatus gets the shared StepCounter, so executedStepsCount can only be
        // read from it after this loop has processed all steps.
        stepExecutions.forEach(stepExecution -> stepExecutionStatus.add(new StepExecutionStatus(stepExecution, jobExplorer, stepCounter)));

        jobExecutionStatus.jobExecutionId = je.getId();
        jobExecutionStatus.name = je.getJobInstance().getJobName();
        jobExecutionStatus.executedStepsCount = (long) stepCounter.getCount().intValue();

        // Only the exit code is copied; the exit description is not carried over.
        jobExecutionStatus.exitStatus = new ExitStatus(je.getExitStatus().getExitCode());
        jobExecutionStatus.setStepExecutions(stepExecutionStatus);
        // Spring Batch leaves the end time unset while an execution runs, so endTime is null until
        // it finishes.
        jobExecutionStatus.endTime = convertLocalDateToDate(je.getEndTime());
        jobExecutionStatus.startTime = convertLocalDateToDate(je.getStartTime());

        // Without a START_CONTEXT parameter the context defaults to MANUELL. A value that is no
        // constant name makes valueOf throw IllegalArgumentException.
        jobExecutionStatus.jobStartContext = JobExecutionInfo.JobStartContext
                .valueOf(je.getJobParameters().getString("START_CONTEXT", JobExecutionInfo.JobStartContext.MANUELL.toString()));

        return jobExecutionStatus;
    }

    /**
     * Each value is stored in its toString form, so type information is lost: a Long 5 becomes
     * "5".
     */
    public static Properties jobParametersToProperties(JobParameters jobParameters) {
        Properties props = new Properties();
        for (Map.Entry<String, JobParameter<?>> entry : jobParameters.getParameters().entrySet()) {
            props.put(entry.getKey(), entry.getValue().getValue().toString());
        }

        return props;
    }

    /**
     * Interprets the value in the JVM's default time zone; null in gives null out.
     */
    public static Date convertLocalDateToDate(LocalDateTime localDate) {
        if (localDate == null) {
            return null;
        }

        return Date.from(localDate.atZone(ZoneId.systemDefault()).toInstant());
    }

}
