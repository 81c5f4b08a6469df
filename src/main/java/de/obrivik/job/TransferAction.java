package de.obrivik.job;

/**
 * Copies all rows of fromTable into toTable after emptying it.
 */
public class TransferAction extends ActionNode {

	public String fromTable;
	public String toTable;

	public TransferAction(Integer systemInfoId, String fromTable, String toTable) {
		super("Transfer " + fromTable + " to " + toTable, null, systemInfoId, true, ActionType.TRANSFER);
		this.fromTable = fromTable;
		this.toTable = toTable;
	}

	public TransferAction() {
	}
}
