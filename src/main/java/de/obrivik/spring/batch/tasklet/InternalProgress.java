package de.obrivik.spring.batch.tasklet;

/**
 * A tasklet that runs several steps of its own (dbt nodes, linted files) and reports how far it
 * got.
 */
public interface InternalProgress {

	int getInternalTotalStepsCount();

	int getInternalStepsExecutedCount();
}
