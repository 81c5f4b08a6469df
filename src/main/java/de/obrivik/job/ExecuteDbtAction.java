package de.obrivik.job;

/**
 * Builds (or, with test, tests) the models of a dbt project, limited to select when given.
 */
public class ExecuteDbtAction extends ActionNode {

	public String dbtProject;
	public String select;
	public boolean test;

	public ExecuteDbtAction(String dbtProject, String select, Integer systemInfoId) {
		this(dbtProject, select, systemInfoId, false);
	}

	public ExecuteDbtAction(String dbtProject, String select, Integer systemInfoId, boolean test) {
		super("Execute dbt " + (test ? "test " : "build ") + dbtProject + (select == null || select.isBlank() ? "" : " " + select), null, systemInfoId, true, ActionType.EXECUTE_DBT);
		this.dbtProject = dbtProject;
		this.select = select;
		this.test = test;
	}

	public ExecuteDbtAction() {
	}
}
