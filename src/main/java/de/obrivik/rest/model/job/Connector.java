/*
 * Holds one connector of a component, made of its name, source database, job type, job id and
 * identifier, plus an optional description.
 */
package de.obrivik.rest.model.job;

import de.obrivik.job.ContainerNode;

public class Connector {
	private String name;
	private String description;
	private String sourceDatabase;
	private ContainerNode.JobType jobType;
	private Long jobId;
	private String id;

	/**
	 * The description is not a parameter and stays null until setDescription is called; jobId is a
	 * Long and may be null.
	 */
	public Connector(String name, String sourceDatabase, ContainerNode.JobType jobType, Long jobId, String id) {

		this.name = name;

		this.sourceDatabase = sourceDatabase;
		this.jobType = jobType;
		this.jobId = jobId;
		this.setId(id);

	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ContainerNode.JobType getJobType() {
		return jobType;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getSourceDatabase() {
		return sourceDatabase;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
