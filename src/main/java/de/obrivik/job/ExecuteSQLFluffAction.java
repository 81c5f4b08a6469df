/*
 * A leaf job action of type EXECUTE_SQLFLUFF that holds the dbt project name; the no-argument
 * constructor leaves dbtProject unset.
 */
package de.obrivik.job;

public class ExecuteSQLFluffAction extends ActionNode {

	public String dbtProject;

	public ExecuteSQLFluffAction(String dbtProject, String name, String id, Integer systemInfoId, boolean active,
			Integer custom) {
		super(name, id, systemInfoId, active, custom, ActionNode.ActionType.EXECUTE_SQLFLUFF);
		this.dbtProject = dbtProject;
	}

	public ExecuteSQLFluffAction() {
	}

}
