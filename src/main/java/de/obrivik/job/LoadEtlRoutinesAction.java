package de.obrivik.job;

/**
 * Writes the job descriptions of a component into the database (as LoadEtlRoutines does).
 */
public class LoadEtlRoutinesAction extends ActionNode {

	public String component;

	public LoadEtlRoutinesAction() {
	}
}
