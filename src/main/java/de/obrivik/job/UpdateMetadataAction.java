/*
 * Job tree leaf of type UPDATE_METADATA for one dbt project, named after that project and always
 * active when built with arguments.
 */
package de.obrivik.job;

public class UpdateMetadataAction extends ActionNode {

	public String dbtProject;

	public UpdateMetadataAction(String dbtProject, Integer systemInfoId) {
		super("Update metadata " + dbtProject, null, systemInfoId, true, ActionType.UPDATE_METADATA);
		this.dbtProject = dbtProject;
	}

	public UpdateMetadataAction() {
	}
}
