/*
 * A batch step that deletes the job history older than RETENTION_DAYS through JobUtils and counts
 * the number it returns as written items.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.spring.batch.job.JobUtils;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Removes the Spring Batch history (and the job logs) of the runs older than RETENTION_DAYS.
 */
public class RemoveSpringBatchHistoryTasklet implements Tasklet {
	/**
	 * The age limit in days passed to JobUtils.deleteJobHistoryOlderThanDays.
	 */
	public static final int RETENTION_DAYS = 30;
	/**
	 * Must be set before execute runs, since it is the tasklet's only way to reach the database.
	 */
	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		contribution.incrementWriteCount(JobUtils.deleteJobHistoryOlderThanDays(RETENTION_DAYS, jdbcTemplate));
		return RepeatStatus.FINISHED;
	}
}
