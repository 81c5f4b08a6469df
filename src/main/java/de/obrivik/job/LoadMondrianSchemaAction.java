/*
 * Job tree leaf of type LOAD_MONDRIAN_SCHEMA; ActionNode turns a null id into the name and a null
 * custom into 0.
 */
package de.obrivik.job;

public class LoadMondrianSchemaAction extends ActionNode {

	public LoadMondrianSchemaAction(String name, String id, Integer systemInfoId, boolean active, Integer custom, String component) {
		super(name, id, systemInfoId, active, custom, ActionType.LOAD_MONDRIAN_SCHEMA);
	}

	public LoadMondrianSchemaAction() {
	}
}
