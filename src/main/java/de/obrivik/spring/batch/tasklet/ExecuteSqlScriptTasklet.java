package de.obrivik.spring.batch.tasklet;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.core.io.Resource;

/**
 * Runs an SQL script after Freemarker expansion, statement by statement (split at ";" outside
 * quotes, dollar quotes and comments). A failing statement is logged and the script goes on,
 * unless continueOnError is false: then the step fails. With limitDebugStmts > 0 only that many
 * statements run. A missing script file is only warned about.
 */
public class ExecuteSqlScriptTasklet extends CommonSqlTasklet implements Tasklet {
	private static final Pattern DOLLAR_QUOTE = Pattern.compile("\\$[A-Za-z_]*\\$");
	private final Resource script;
	private boolean continueOnError = true;
	private int limitDebugStmts = 0;

	public ExecuteSqlScriptTasklet(Resource script, DataSource dataSource, DataSource sqlVarDataSource) {
		this.script = script;
		this.dataSource = dataSource;
		this.sqlVarDataSource = sqlVarDataSource;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// the custom scripts of a module are optional
		if (!script.exists()) {
			logger.warn("No SQL script " + script.getDescription());
			return RepeatStatus.FINISHED;
		}
		logger.info("Execute SQL script " + script.getDescription());
		String sql = checkFreemarker(script.getContentAsString(StandardCharsets.UTF_8));
		List<String> statements = splitStatements(sql);
		int count = 0;
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			setWorkMem(con, workMem);
			try {
				for (String statement : statements) {
					if (limitDebugStmts > 0 && count >= limitDebugStmts) {
						logger.info("Stopped after " + limitDebugStmts + " statements (debug limit)");
						break;
					}
					count++;
					logger.debug("Execute: " + statement);
					try {
						st.execute(statement);
					} catch (SQLException e) {
						logger.error("Statement " + count + " failed: " + e.getMessage() + "\n" + statement);
						if (!continueOnError) {
							throw e;
						}
					}
				}
			} finally {
				resetWorkMem(con);
			}
		}
		contribution.incrementWriteCount(count);
		return RepeatStatus.FINISHED;
	}

	/**
	 * Splits a script at each ";" that is not inside '...', "...", $tag$...$tag$, -- or /* *&#47;.
	 */
	static List<String> splitStatements(String sql) {
		List<String> statements = new ArrayList<>();
		Matcher dollarQuote = DOLLAR_QUOTE.matcher(sql);
		int start = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int end = sql.indexOf(c, i + 1);
				i = end < 0 ? sql.length() : end + 1;
			} else if (sql.startsWith("--", i)) {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end + 1;
			} else if (sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? sql.length() : end + 2;
			} else if (c == '$' && dollarQuote.region(i, sql.length()).lookingAt()) {
				String tag = dollarQuote.group();
				int end = sql.indexOf(tag, i + tag.length());
				i = end < 0 ? sql.length() : end + tag.length();
			} else if (c == ';') {
				addStatement(statements, sql.substring(start, i));
				start = ++i;
			} else {
				i++;
			}
		}
		addStatement(statements, sql.substring(start));
		return statements;
	}

	private static void addStatement(List<String> statements, String statement) {
		// a part holding only comments is no statement
		if (!statement.replaceAll("(?s)/\\*.*?\\*/|--[^\\n]*", "").isBlank()) {
			statements.add(statement.trim());
		}
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	public void setLimitDebugStmts(Integer limitDebugStmts) {
		this.limitDebugStmts = limitDebugStmts;
	}
}
