/*
 * Streams a text file line by line into a PostgreSQL table with COPY FROM STDIN, optionally
 * truncating the table first. Truncate and copy share one transaction, so on failure both roll
 * back and the table keeps its old rows. Unl lines lose their trailing delimiter before they are
 * sent; csv lines are sent unchanged.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.spring.batch.util.BatchUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.core.io.Resource;

/**
 * Loads an unl file (COPY text format, the delimiter after the last field dropped) or a csv file
 * into a table through the PostgreSQL COPY API, in one transaction with the truncate of refresh.
 */
public class PgCopyLoadTasklet implements Tasklet {
	static Logger logger = LoggerFactory.getLogger(PgCopyLoadTasklet.class);

	private final Resource file;
	private final String delimiter;
	private final String tableName;
	private final DataSource dataSource;
	private final boolean truncateFirst;
	private final boolean isCsv;

	public PgCopyLoadTasklet(Resource file, String delimiter, String tableName, DataSource dataSource, boolean truncateFirst, boolean isCsv) {
		this.file = file;
		this.tableName = tableName;
		this.dataSource = dataSource;
		this.truncateFirst = truncateFirst;
		this.isCsv = isCsv;
		// A null or empty delimiter falls back to a comma for csv and to
		// BatchUtils.DEFAULT_DELIMITER for unl.
		this.delimiter = delimiter == null || delimiter.isEmpty() ? (isCsv ? "," : BatchUtils.DEFAULT_DELIMITER) : delimiter;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// The delimiter is placed inside an E'' literal, so its backslashes and quotes are escaped
		// first. NULL '' makes an empty field load as NULL.
		String copySql = String.format("COPY %s FROM STDIN WITH (FORMAT %s, DELIMITER E'%s', NULL '')", tableName, isCsv ? "csv" : "text",
				delimiter.replace("\\", "\\\\").replace("'", "\\'"));
		logger.info(copySql + " <- " + file.getDescription());
		try (Connection con = dataSource.getConnection()) {
			// With autocommit off, the truncate and the copy form one transaction that commits or
			// rolls back together.
			con.setAutoCommit(false);
			try {
				if (truncateFirst) {
					try (Statement st = con.createStatement()) {
						st.execute("truncate table " + tableName);
					}
				}
				CopyIn copyIn = con.unwrap(PGConnection.class).getCopyAPI().copyIn(copySql);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						if (!isCsv) {
							// With "^", the line a^b^ becomes a^b, while a^b\^ keeps its escaped
							// delimiter.
							line = BatchUtils.stripTrailingDelimiter(line, delimiter);
						}
						// readLine drops the line break, so it is added back to end the row. A
						// line ending in an escaping backslash thus keeps its escaped line break
						// for COPY.
						byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
						copyIn.writeToCopy(bytes, 0, bytes.length);
					}
					// endCopy finishes the copy and returns the number of rows loaded.
					long rows = copyIn.endCopy();
					contribution.incrementWriteCount(rows);
					logger.info(rows + " rows loaded into " + tableName);
				} finally {
					// If reading or writing failed before endCopy, the copy is still active and is
					// cancelled here before the rollback.
					if (copyIn.isActive()) {
						copyIn.cancelCopy();
					}
				}
				con.commit();
			} catch (Exception e) {
				con.rollback();
				logger.error("Couldn't load " + file.getDescription() + " into " + tableName + ": " + e.getMessage());
				throw e;
			} finally {
				// Autocommit is restored before the connection is closed.
				con.setAutoCommit(true);
			}
		}
		return RepeatStatus.FINISHED;
	}
}
