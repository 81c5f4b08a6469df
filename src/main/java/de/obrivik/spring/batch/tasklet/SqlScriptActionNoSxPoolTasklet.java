package de.obrivik.spring.batch.tasklet;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs an SQL script as it is, without pool or Freemarker (for scripts that run before the tables
 * of the pool exist). A failing statement fails the step.
 */
public class SqlScriptActionNoSxPoolTasklet implements Tasklet {
	private final DataSource dataSource;
	private EncodedResource sqlScript;

	public SqlScriptActionNoSxPoolTasklet(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSqlScript(EncodedResource sqlScript) {
		this.sqlScript = sqlScript;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		try (Connection con = dataSource.getConnection()) {
			ScriptUtils.executeSqlScript(con, sqlScript);
		}
		return RepeatStatus.FINISHED;
	}
}
