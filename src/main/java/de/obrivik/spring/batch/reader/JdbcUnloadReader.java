/*
 * Cursor reader for unload steps that fills its SQL from job-level parameters and can absorb open
 * failures. beforeStep takes the UNLOAD_PARAMS map from the job execution context, optionally runs
 * its JDBC_PARAM statement, and substitutes the params into the SQL. When continueOnError is set,
 * a failure in doOpen is stored in exitStatus instead of being thrown. doRead then reports end of
 * input, and afterStep returns that status after resetting search_path.
 */
package de.obrivik.spring.batch.reader;

import com.zaxxer.hikari.HikariDataSource;

import de.obrivik.util.SqlStringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcUnloadReader <T> extends JdbcCursorItemReader <T> implements StepExecutionListener {


  /**
   * Stays true when the no-argument constructor is used.
   */
  private boolean continueOnError = true;
  /**
   * Shared by doOpen, doRead and afterStep; stays null while nothing has failed, so afterStep then
   * returns null.
   */
  private ExitStatus exitStatus = null;
  private List<String> sourceVersions;

  public JdbcUnloadReader(boolean continueOnError) {
    this.continueOnError = continueOnError;
  }

  public JdbcUnloadReader() {
  }

  @Override
  protected void doOpen() throws Exception{
    try {
      super.doOpen();
    } catch (Exception e) {
      if (!continueOnError){
        throw e;
      } else {
        exitStatus = ExitStatus.FAILED;
        String errorMsg = e.getMessage();
        // When there is a cause, its message replaces the outer exception's message in the exit
        // description.
        Throwable cause = e.getCause();
        if (cause != null) {
          errorMsg = cause.getMessage();
        } else {
          logger.warn("No cause given for exception!");
        }

        logger.error(errorMsg);
        // The last character of the message is dropped (a null message stays null).
        exitStatus = exitStatus.addExitDescription(StringUtils.substring(errorMsg, 0, -1));
      }
    }

  }
  @Override
  protected T doRead() throws Exception {
    if (exitStatus != null && exitStatus.getExitCode().equals(ExitStatus.FAILED.getExitCode())) {
      // Returning null ends the item stream, so a failed open yields zero items instead of an
      // error.
      return null;
    } else {
      return super.doRead();
    }
  }
  Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Read the UNLOAD_PARAMS from the job execution context, run an optional
   * JDBC_PARAM statement and inject the params into the sql of this unload step.
   */
  public void beforeStep(StepExecution stepExecution) {
    Map<String, String> unloadParams = (Map<String, String>)stepExecution.getJobExecution().getExecutionContext().get("UNLOAD_PARAMS");
    if (unloadParams == null) {
      logger.warn("no 'UNLOAD_PARAMS' found for unload step with SQL:\n");
    } else {
      final String JDBC_PARAM_KEY = "JDBC_PARAM";
      if (unloadParams.containsKey(JDBC_PARAM_KEY)) {
        final String jdbcParamSql = unloadParams.get(JDBC_PARAM_KEY);
        if (jdbcParamSql != null && ! jdbcParamSql.trim().isEmpty()) {
          // Runs on the reader's own data source before the placeholders are replaced; a missing
          // or blank statement is skipped.
          JdbcTemplate jt = new JdbcTemplate(this.getDataSource());
          logger.info("execute "+JDBC_PARAM_KEY+": "+jdbcParamSql);
          jt.execute(jdbcParamSql);
        }
      }
      setSql(SqlStringUtils.replaceAllProperties(getSql(), unloadParams));
    }
    logger.info(getSql());
  }

  /**
   * Sets search schema back to pool configuration
   */
  public ExitStatus afterStep(StepExecution stepExecution){
    try {

      // unwrap throws SQLException when the data source is not a HikariDataSource, and that is
      // only logged. Other exceptions, such as a failing SET, mark the step FAILED.
      String schema = this.getDataSource().unwrap(HikariDataSource.class).getSchema();
      if (schema != null) {
        String schemaSql = "SET search_path TO "+ schema;
        JdbcTemplate jt = new JdbcTemplate(this.getDataSource());
        jt.execute(schemaSql);
      }


    } catch (SQLException e) {
      logger.error("Couldn't reset search_path to pool config!",e);
    }catch (Exception e){
      exitStatus = ExitStatus.FAILED;
      String errorMsg = e.getMessage();
      logger.error(errorMsg);
      exitStatus = exitStatus.addExitDescription(StringUtils.substring(errorMsg, 0, -1));
    }
    return exitStatus;
  }

  public void setSourceVersions(String sourceVersions) {
    if (sourceVersions != null){
      // Example: 'a,b' gives 'a' and 'b'. Parts are not trimmed, so 'a, b' gives 'a' and ' b'.
      this.sourceVersions = Arrays.asList(sourceVersions.split(","));
    }
    else{
      this.sourceVersions = new ArrayList<>();
    }
  }

}
