/*
 * A batch step that loads the job descriptions of one component into the database in a single call
 * and then ends.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.spring.service.ApplicationContextHolder;
import de.obrivik.spring.tools.LoadEtlRoutines;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Writes the job descriptions of a component from its files into the database.
 */
public class LoadEtlRoutinesTasklet implements Tasklet {
	private final String component;

	public LoadEtlRoutinesTasklet(String component) {
		this.component = component;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// The whole load runs in this one call with the current application context, and an
		// exception thrown there fails the step.
		LoadEtlRoutines.loadEtlRoutinesIntoDb(component, ApplicationContextHolder.getContext());
		return RepeatStatus.FINISHED;
	}
}
