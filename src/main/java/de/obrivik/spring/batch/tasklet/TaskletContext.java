package de.obrivik.spring.batch.tasklet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tasklets of one job share with the launcher: the tasklets that report internal
 * progress, so the status of the running job can count their steps.
 */
public class TaskletContext {
	private final List<InternalProgress> internalProgresses = new CopyOnWriteArrayList<>();

	/**
	 * Steps without internal progress pass null, which is ignored.
	 */
	public void registerInternalProgress(InternalProgress internalProgress) {
		if (internalProgress != null) {
			internalProgresses.add(internalProgress);
		}
	}

	public int getInternalStepsExecutedCount() {
		return internalProgresses.stream().mapToInt(InternalProgress::getInternalStepsExecutedCount).sum();
	}
}
