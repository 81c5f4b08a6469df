package de.obrivik.job;

/**
 * Marks the system's last ETL run in systeminfo.
 */
public class Timestamp extends ActionNode {

	public Timestamp(Integer systemInfoId) {
		super("Timestamp " + systemInfoId, null, systemInfoId, true, ActionType.TIMESTAMP);
	}

	public Timestamp() {
	}
}
