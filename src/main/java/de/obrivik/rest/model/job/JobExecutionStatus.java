/*
 * Carries the state of one job execution and can be rebuilt from JSON through the annotated
 * constructor. That state covers step counts, times, batch and exit status, log and a list of
 * StepExecutionStatus nodes. Setting the step list can downgrade a completed exit status to
 * FAILED, so exitStatus must be set first. A static helper collects the failed nodes of a step
 * tree.
 */
package de.obrivik.rest.model.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.obrivik.rest.JobExecutionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;

/**
 * POJO object holding job execution status
 */
public class JobExecutionStatus {
	public Long jobExecutionId;
	public String name;
	public JobExecutionInfo.JobStartContext jobStartContext;

	public Long totalStepsCount;
	/**
	 * Starts at 0 so incrementExecutedStepsCount works after the no-argument constructor; the JSON
	 * constructor may replace it with null.
	 */
	public Long executedStepsCount = 0l;
	public Long duration;
	public Date startTime;
	public Date endTime;

	public BatchStatus status;

	public ExitStatus exitStatus;
	private List<StepExecutionStatus> stepExecutions;

	public String log;

	/**
	 * Compares only id, total and executed step counts and exit status. Because start and end are
	 * always true, times, name, status, steps and log are ignored. Throws NullPointerException if
	 * any of the four compared fields of this object is null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof JobExecutionStatus) {
			JobExecutionStatus s = (JobExecutionStatus) obj;
			boolean id = this.jobExecutionId.equals(s.jobExecutionId);
			boolean totalCount = this.totalStepsCount.equals(s.totalStepsCount);
			boolean start = true;
			boolean end = true;
			boolean count = this.executedStepsCount.equals(s.executedStepsCount);
			boolean estatus = this.exitStatus.equals(s.exitStatus);
			result = id && count && totalCount && start && end & estatus;
		}
		return result;
	}

	public JobExecutionStatus() {

	}

	@JsonCreator
	public JobExecutionStatus(@JsonProperty("jobExecutionId") Long jobExecutionId, @JsonProperty("name") String name, @JsonProperty("jobStartContext") JobExecutionInfo.JobStartContext jobStartContext,
			@JsonProperty("totalStepsCount") Long totalStepsCount, @JsonProperty("executedStepsCount") Long executedStepsCount,
			@JsonProperty("duration") Long duration,
			@JsonProperty("startTime") Date startTime, @JsonProperty("endTime") Date endTime, @JsonProperty("status") BatchStatus status,
			@JsonProperty("exitStatus") ExitStatus exitStatus, @JsonProperty("stepExecutions") List<StepExecutionStatus> stepExecutions, @JsonProperty("log") String log) {

		this.jobExecutionId = jobExecutionId;
		this.name = name;
		this.jobStartContext = jobStartContext;

		this.totalStepsCount = totalStepsCount;
		this.executedStepsCount = executedStepsCount;
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;

		this.status = status;
		this.exitStatus = exitStatus;
		this.stepExecutions = stepExecutions;
		this.log = log;

	}

	public void setStepExecutions(List<StepExecutionStatus> stepExecutions) {
		this.stepExecutions = stepExecutions;
		// Requires exitStatus and the list to be non-null; only top-level steps are checked, not
		// their children.
		for (StepExecutionStatus s : stepExecutions) {
			// a failed step turns a completed job into a failed one
			if (s.getExitStatus().getExitCode().equals("FAILED") && exitStatus.getExitCode().equals("COMPLETED")) {
				exitStatus = ExitStatus.FAILED;
			}
		}
	}

	public List<StepExecutionStatus> getStepExecutions() {
		return stepExecutions;
	}

	public ExitStatus getExitStatus() {
		return exitStatus;
	}

	public void incrementExecutedStepsCount(int incr) {
		// Added in int arithmetic, so 3 plus 2 gives 5 and totals beyond the int range wrap.
		int newCount = this.executedStepsCount.intValue() + incr;
		this.executedStepsCount = Long.valueOf(newCount);
	}

	public static List<StepExecutionStatus> getFailedStepExecutionStatus(List<StepExecutionStatus> stepExecutionStatus) {
		List<StepExecutionStatus> result = new ArrayList<StepExecutionStatus>();

		// Works depth-first: a failed node is added before its failed descendants, and children of
		// non-failed nodes are not searched. For A FAILED with children B FAILED and C COMPLETED,
		// plus D COMPLETED with child E FAILED, the result is A, B.
		for (StepExecutionStatus status : stepExecutionStatus) {
			if (status.getExitStatus().getExitCode().equals("FAILED")) {
				result.add(status);
				List<StepExecutionStatus> children = status.getChildren();
				if (children != null && children.size() > 0) {
					result.addAll(getFailedStepExecutionStatus(status.getChildren()));
				}
			}
		}

		return result;
	}

}// JobExecutionStatus
