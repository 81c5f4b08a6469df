/*
 * Job tree leaf of type KETTLE holding a Kettle job path; its id falls back to the name.
 */
package de.obrivik.job;

public class KettleAction extends ActionNode {

	public String kettleJobPath;

	public KettleAction(String name, Integer systemInfoId, String kettleJobPath) {
		super(name, null, systemInfoId, true, ActionType.KETTLE);
		this.kettleJobPath = kettleJobPath;
	}

	public KettleAction() {
	}
}
