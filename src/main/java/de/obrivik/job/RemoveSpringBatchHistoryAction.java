/*
 * Job tree leaf of type REMOVE_SPRING_BATCH_HISTORY, with a fixed name, always active, carrying
 * only the system info id.
 */
package de.obrivik.job;

public class RemoveSpringBatchHistoryAction extends ActionNode {

	public RemoveSpringBatchHistoryAction(Integer systemInfoId) {
		super("Remove Spring Batch history", null, systemInfoId, true, ActionType.REMOVE_SPRING_BATCH_HISTORY);
	}

	public RemoveSpringBatchHistoryAction() {
	}
}
