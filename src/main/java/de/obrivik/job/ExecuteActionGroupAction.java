package de.obrivik.job;

/**
 * Saves the attribute groups of the BI metadata.
 */
public class ExecuteActionGroupAction extends ActionNode {

	public ExecuteActionGroupAction(Integer systemInfoId) {
		super("Execute action groups", null, systemInfoId, true, ActionType.EXECUTE_ACTION_GROUP);
	}

	public ExecuteActionGroupAction() {
	}
}
