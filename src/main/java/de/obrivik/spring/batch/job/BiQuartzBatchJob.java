/*
 * Runs as a Quartz job that starts Spring Batch work through EtlJobApi, taking the locator,
 * launcher and api objects from the scheduler context. If the merged job data holds a
 * comma-separated components list, each entry is created as a job in order, and the code polls
 * until that job has an end time before it moves to the next position. Otherwise the single job
 * named by jobName is looked up and started. scheduleJob replaces any job stored under the same
 * key and builds one trigger from the given schedule.
 */
package de.obrivik.spring.batch.job;

import de.obrivik.rest.EtlJobApi;
import de.obrivik.rest.JobExecutionInfo;
import de.obrivik.rest.model.job.JobExecutionStatus;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz job bean that launches Spring Batch jobs, either a list of
 * components from the job data or a single job found via the JobLocator.
 */
public class BiQuartzBatchJob extends QuartzJobBean {

    private static Logger logger = LoggerFactory.getLogger(BiQuartzBatchJob.class);
    private String jobName;

    @Override
    protected void executeInternal(JobExecutionContext context) {
        try {
            // jobName is set via setter injection from the merged JobDataMap.
            SchedulerContext schedulerContext = context.getScheduler().getContext();
            // These objects must have been put into the scheduler context under exactly these
            // keys; a missing key gives null.
            JobLocator jobLocator = (JobLocator) schedulerContext.get("jobLocator");
            JobLauncher jobLauncher = (JobLauncher) schedulerContext.get("jobLauncher");
            EtlJobApi api = (EtlJobApi) schedulerContext.get("api");

            Job job = null;
            JobDataMap jobData = context.getMergedJobDataMap();
            String components = (String) jobData.get("components");
            Long jobExecutionId = null;

            // Components take precedence over jobName: when the list is non-empty, jobName is
            // never used for launching, and the method returns after the loop.
            if (components != null && !components.isEmpty()) {
                String[] abbrs = components.split(",");

                for (int i = 0; i < abbrs.length; i++) {
                    String abbr = abbrs[i];
                    // Any entry containing "install" anywhere, "uninstall" included, is skipped
                    // without creating a job or waiting.
                    if (abbr.contains("install")) {
                        logger.warn("Ignoring install/uninstall job " + abbr);
                        continue;
                    }

                    jobExecutionId = api.createJobWith(abbr, JobExecutionInfo.JobStartContext.QUARTZ);

                    // Waiting depends only on the index: for "a,b,c" it waits after a and b and
                    // returns right after creating c, while a skipped entry gets no wait at all.
                    if (i < abbrs.length - 1) {
                        waitForJobTermination(api, jobExecutionId);
                    }
                }

                // we're done.
                return;
            }

            // launch a single job via the JobLocator
            if (jobLocator != null) {
                // Without a locator, job stays null and the error branch below is taken.
                job = jobLocator.getJob(jobName);
            }
            logger.info("Found job " + jobName + " via JobLocator.");

            if (job != null) {
                jobExecutionId = api.startJob(job, -1L, null, jobLauncher);
                return;
            } else {
                logger.error("Couldn't find job " + jobName);
                return;
            }

        } catch (NoSuchJobException nse) {
            // JobLocator.getJob throws this when no job is registered under jobName.
            logger.error("Job not found " + jobName, nse);
        } catch (Exception e) {
            // Every other failure, such as a ClassCastException from a wrongly typed context or
            // data entry, is logged and not rethrown, so Quartz sees no JobExecutionException from
            // this run.
            logger.error("Couldn't execute job " + jobName, e);
        }

    }

    public String getJobName() {
        return jobName;
    }

    /**
     * QuartzJobBean calls this with the "jobName" entry that scheduleJob puts into the job data
     * map.
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * The job is stored durably under jobKey with one trigger named after it: key group.name gives
     * trigger "name Trigger" in group "group Triggers".
     */
    public static void scheduleJob(Scheduler scheduler, String batchJobName, JobKey jobKey,
            JobDataMap jobDataMap, ScheduleBuilder<?> schedule, boolean startNow) {

        try {
            // Deleting the existing job also removes its triggers in Quartz, so rescheduling
            // replaces the old definition instead of failing on a duplicate key.
            if (scheduler.checkExists(jobKey)) {
                logger.info(jobKey + " already scheduled. Deleting Job.");
                scheduler.deleteJob(jobKey);
            }

            // The caller's map is changed in place by this put.
            jobDataMap.put("jobName", batchJobName); // if we add it when constructing a JobDetail, it overrides the existing entries

            JobDetail job = JobBuilder.newJob(BiQuartzBatchJob.class).withIdentity(jobKey)
                    .setJobData(jobDataMap).storeDurably().build();

            TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger().withIdentity(jobKey.getName() + " Trigger",
                    jobKey.getGroup() + " Triggers");

            if (startNow) {
                triggerBuilder = triggerBuilder.startNow();
            }

            Trigger trigger = triggerBuilder.withSchedule(schedule).build();

            scheduler.scheduleJob(job, trigger);
            logger.info("Job " + jobKey + " successfully scheduled.");

        } catch (SchedulerException e) {
            // Scheduling failures are only logged; the caller gets no return value or exception to
            // react to.
            logger.error("Couldn't schedule job " + jobKey, e);
        }
    }

    /**
     * Polls once per second for as long as the reported endTime stays null.
     */
    private static void waitForJobTermination(EtlJobApi api, Long jobExecutionId) {
        if (api == null) {
            logger.error("EtlJobApi was null!");
            return;
        }

        // A null id or -1L counts as invalid, and the method returns at once without polling.
        if (jobExecutionId == null || jobExecutionId.equals(-1L)) {
            logger.error("Invalid jobExecutionId: " + jobExecutionId);
            return;
        }

        try {
            JobExecutionStatus status = api.getStatus(jobExecutionId);

            while (status.endTime == null) {
                Thread.sleep(1_000L);
                status = api.getStatus(jobExecutionId);
            }
        } catch (Exception e) {
            // An error from getStatus or an interrupted sleep ends the wait, and the caller then
            // goes on with the next component.
            logger.error("Error waiting for job execution to finish!", e);
        }
    }

}
