/*
 * Carries the end state of a DbtWrapper run with its trimmed output lines, its error lines and a
 * node count.
 */
package de.obrivik.dbt;

import java.util.List;

public class DbtRunResult {

	private final DbtExecutionState state;
	private final List<String> outputMessages;
	private final List<String> errorMessages;
	/**
	 * Nonzero only for a successful node-count listing, where it is the number of listed lines.
	 */
	private final int nodeCount;

	public DbtRunResult(DbtExecutionState state, List<String> outputMessages, List<String> errorMessages, int nodeCount) {
		this.state = state;
		this.outputMessages = outputMessages;
		this.errorMessages = errorMessages;
		this.nodeCount = nodeCount;
	}

	public DbtExecutionState getState() {
		return state;
	}

	public List<String> getOutputMessages() {
		return outputMessages;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public int getNodeCount() {
		return nodeCount;
	}
}
