package de.obrivik.spring.batch.tasklet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Runs an SQL text (one or several statements separated by ";") on a data source, after
 * Freemarker expansion with the variables of sqlVarDataSource. A failing statement fails the step.
 */
public class ExecuteSqlTasklet extends CommonSqlTasklet implements Tasklet {
	private final String sql;

	public ExecuteSqlTasklet(String sql, DataSource dataSource) {
		this(sql, dataSource, dataSource);
	}

	public ExecuteSqlTasklet(String sql, DataSource dataSource, DataSource sqlVarDataSource) {
		this.sql = sql;
		this.dataSource = dataSource;
		this.sqlVarDataSource = sqlVarDataSource;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		String expanded = checkFreemarker(sql);
		logger.info("Execute SQL: " + expanded);
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			setWorkMem(con, workMem);
			try {
				st.execute(expanded);
			} catch (SQLException e) {
				logger.error("SQL failed: " + e.getMessage());
				throw e;
			} finally {
				resetWorkMem(con);
			}
		}
		return RepeatStatus.FINISHED;
	}
}
