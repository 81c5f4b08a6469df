/*
 * Job tree leaf of type UPGRADE_DBFORMS_CONFIG for one component, named after it; whoever builds
 * it decides whether it starts active rather than always active.
 */
package de.obrivik.job;

public class UpgradeDbFormsConfigAction extends ActionNode {

	public String component;

	public UpgradeDbFormsConfigAction(Integer systemInfoId, boolean active, String component) {
		super("Upgrade DbForms config " + component, null, systemInfoId, active, ActionType.UPGRADE_DBFORMS_CONFIG);
		this.component = component;
	}

	public UpgradeDbFormsConfigAction() {
	}
}
