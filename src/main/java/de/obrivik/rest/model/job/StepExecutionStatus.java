/*
 * Describes one node of a step-execution tree, built either from a Spring Batch StepExecution or
 * from JSON. The StepExecution constructor asks the JobExplorer whether a job carries the step's
 * name. If so, the node becomes a job node whose children are built recursively from that job's
 * step executions; otherwise it is a leaf step. One StepCounter is passed down the whole recursion
 * and counts leaf steps.
 */
package de.obrivik.rest.model.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.obrivik.spring.batch.job.JobUtils;
import de.obrivik.spring.batch.util.StepCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.item.ExecutionContext;

/**
 * Execution nodes may contain child nodes, that is if the job was
 * launched on a Step. In this case the child nodes are generated from
 * the Step's jobExecutions.
 */
public class StepExecutionStatus {
	private String name;
	private Date startTime;
	private Date endTime;
	private long duration;
	private int inputRows;
	private int outputRows;
	/**
	 * Read from the step's execution context under the key stepsInternal when present, otherwise
	 * left at 0.
	 */
	private int stepsInternal = 0;
	private ExitStatus exitStatus;
	boolean isJob = false;

	public StepExecutionStatus(StepExecution stepExecution, JobExplorer jobExplorer, StepCounter stepCounter) {

		ExecutionContext context = stepExecution.getExecutionContext();

		name = stepExecution.getStepName();
		startTime = JobUtils.convertLocalDateToDate(stepExecution.getStartTime());
		endTime = JobUtils.convertLocalDateToDate(stepExecution.getEndTime());

		inputRows = (int) stepExecution.getReadCount();
		outputRows = (int) stepExecution.getWriteCount();

		// Without an end time the duration stays 0; when an end time exists, startTime must be
		// non-null.
		if (endTime != null)
			duration = endTime.getTime() - startTime.getTime();
		final JobExecution jobExecution = getJobExecution(stepExecution, jobExplorer);
		// On a job node, the job's exit code is copied before the children are built, so a FAILED
		// child set in getChildren overrides it instead of being overwritten.
		if (jobExecution != null) {
			isJob = true;
			// only the exit code is taken over, without description
			exitStatus = new ExitStatus(jobExecution.getExitStatus().getExitCode());
			children = getChildren(jobExecution, jobExplorer, stepCounter);

		} else {
			// A leaf step is counted once in stepCounter whether or not stepsInternal is present;
			// job nodes themselves are not counted.
			exitStatus = stepExecution.getExitStatus();
			if (context.containsKey("stepsInternal")) {
				stepsInternal = context.getInt("stepsInternal");
				stepCounter.increment(1);

			} else {
				stepCounter.increment(1);
			}

			exitStatus = stepExecution.getExitStatus();
		} // else

	}

	/**
	 * Stays null for leaf steps built from a StepExecution; only job nodes get a list.
	 */
	private List<StepExecutionStatus> children;

	@JsonCreator
	public StepExecutionStatus(
			@JsonProperty("name") String name,
			@JsonProperty("startTime") Date startTime,
			@JsonProperty("endTime") Date endTime,
			@JsonProperty("duration") long duration,
			@JsonProperty("inputRows") int inputRows,
			@JsonProperty("outputRows") int outputRows,
			@JsonProperty("stepsInternal") int stepsInternal,
			@JsonProperty("exitStatus") ExitStatus exitStatus,
			@JsonProperty("isJob") boolean isJob, @JsonProperty("children") List<StepExecutionStatus> children) {

		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
		this.inputRows = inputRows;
		this.outputRows = outputRows;
		this.stepsInternal = stepsInternal;
		this.exitStatus = exitStatus;
		this.isJob = isJob;
		this.children = children;

	}

	public String getName() {
		return name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public long getDuration() {
		return duration;
	}

	public int getInputRows() {
		return inputRows;
	}

	public int getOutputRows() {
		return outputRows;
	}

	public int getStepsInternal() {
		return stepsInternal;
	}

	public ExitStatus getExitStatus() {
		return exitStatus;
	}

	public List<StepExecutionStatus> getChildren() {
		return children;
	}

	private static JobExecution getJobExecution(StepExecution jobStepExecution, JobExplorer jobExplorer) {
		// a step that runs a job has the job's name; take its first instance and execution
		String stepName = jobStepExecution.getStepName();

		// Asks for at most one instance, starting at index 0. When one is found, its execution
		// list must not be empty, because get(0) on an empty list throws.
		List<JobInstance> jobInstances = jobExplorer.findJobInstancesByJobName(stepName, 0, 1);
		if (jobInstances.size() > 0) {
			JobInstance jobInstance = jobInstances.get(0);
			return jobExplorer.getJobExecutions(jobInstance).get(0);
		}
		return null;

	}// getJobExecution

	private List<StepExecutionStatus> getChildren(JobExecution jobExecution, JobExplorer jobExplorer,
			StepCounter stepCounter) {

		List<StepExecutionStatus> result = new ArrayList<StepExecutionStatus>();

		Collection<StepExecution> stepExecutions = jobExecution.getStepExecutions();
		stepExecutions.forEach(stepExecution -> {
			// This recursive call means a child whose step name matches a job expands further,
			// sharing the same stepCounter.
			StepExecutionStatus child = new StepExecutionStatus(stepExecution, jobExplorer, stepCounter);
			// If a child fails
			if (child.exitStatus.getExitCode().equals("FAILED")) {
				// set parent status to FAILED
				this.exitStatus = ExitStatus.FAILED;
			}
			result.add(child);
		});
		return result;
	}// getChildren

}// StepExecutionStatus
