package de.obrivik.dbt;

import java.util.function.IntConsumer;

/**
 * One run of dbt or SQLFluff for a project. A timeout of 0 waits without limit; the progress
 * callback, if any, gets the number of finished nodes or linted files.
 */
public class DbtRunRequest {

	final DbtAction action;
	final String project;
	final String select;
	final long timeoutMs;
	final IntConsumer progress;

	public DbtRunRequest(DbtAction action, String project, String select, long timeoutMs, IntConsumer progress) {
		this.action = action;
		this.project = project;
		this.select = select;
		this.timeoutMs = timeoutMs;
		this.progress = progress;
	}

	public DbtRunRequest(DbtAction action, String project, String select, long timeoutMs) {
		this(action, project, select, timeoutMs, null);
	}

	public DbtRunRequest(DbtAction action, String project, String select) {
		this(action, project, select, 0);
	}

	public DbtRunRequest(DbtAction action, String project, IntConsumer progress) {
		this(action, project, null, 0, progress);
	}
}
