package de.obrivik.rest;

/**
 * Information on how a job execution was started.
 */
public class JobExecutionInfo {

	/**
	 * Who started a job: the Quartz scheduler or a user by hand. Stored as the job parameter
	 * START_CONTEXT.
	 */
	public enum JobStartContext {
		QUARTZ, MANUELL
	}
}
