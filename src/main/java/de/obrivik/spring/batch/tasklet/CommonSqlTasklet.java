/*
 * Base listener for SQL steps that supplies shared helpers instead of running statements itself.
 * beforeStep reads the work_mem job parameter and initialises the pool's FreeMarker repository
 * once per job execution, tracked by a flag in the job execution context. checkFreemarker renders
 * SQL marked as a FreeMarker template against that repository and fixed helper objects. setWorkMem
 * and resetWorkMem change and then restore the session work_mem on one connection.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.bin.FMParser;
import de.obrivik.common.DatenblattFields;
import de.obrivik.common.DatenblattTables;
import de.obrivik.common.FieldContainer;
import de.obrivik.common.TableFieldExists;
import de.obrivik.servlet.SxPool;
import de.obrivik.servlet.SxPools;
import de.obrivik.servlet.SxSQL_Server;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ExecutionContext;

public class CommonSqlTasklet implements StepExecutionListener {
  /**
   * Job-context key whose TRUE value tells later steps of the same job execution that the
   * repository is already initialised.
   */
  public static final String FREEMARKER_REPOSITORY_READ = "FREEMARKER_REPOSITORY_READ";
  Logger logger = LoggerFactory.getLogger(getClass());
  protected DataSource dataSource;

  protected DataSource sqlVarDataSource;

  protected String checkFreemarker(String sql) {
    String result = sql;
    // Only SQL containing 'freemarker template', in any letter case, is rendered; other SQL is
    // just trimmed.
    if (StringUtils.containsIgnoreCase(sql, "freemarker template")) {
      final FieldContainer individualFields = new FieldContainer();
      HashMap templateVars = new HashMap();
      templateVars.putAll(individualFields.getFormular());
      templateVars.put("DatenblattTables", new DatenblattTables(SxSQL_Server.DEFAULT_MANDANTEN_ID));
      templateVars.put("DatenblattFields", new DatenblattFields());
      templateVars.put("TableFieldExists", new TableFieldExists(SxSQL_Server.DEFAULT_MANDANTEN_ID));
      try (Connection con = sqlVarDataSource.getConnection()) {
        SxPool sxPool = SxPools.get(SxSQL_Server.DEFAULT_MANDANTEN_ID);
        // Repository entries are added after the helper objects, so a repository key with the same
        // name replaces a helper.
        templateVars.putAll(sxPool.getRepository());
        FMParser fmParser = new FMParser(SxSQL_Server.DEFAULT_MANDANTEN_ID, con);
        fmParser.setTemplates(sxPool.getTemplateProcessor().rawFmTemplates);
        result = fmParser.process("FM Template", sql, templateVars, "Postgres");
      } catch (TemplateException | IOException | SQLException e) {
        logger.error("ERROR parsing freemarker template", e);
        // Render failures are rethrown unchecked, which aborts the caller instead of letting it
        // run unrendered SQL.
        throw new RuntimeException(e);
      }
    }
    return result.trim();
  }

  @Override
  public void beforeStep(StepExecution stepExecution) {
    // The work_mem job parameter parsed below defaults to 0, which disables setWorkMem; a
    // non-numeric value throws NumberFormatException and fails beforeStep.
    ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
    // A container parameter "work_mem" (MB) reaches the steps as a job parameter.
    workMem = Integer.parseInt(stepExecution.getJobParameters().getString("work_mem", "0"));
    Object freeMarkerRepoRead = executionContext.get(FREEMARKER_REPOSITORY_READ);
    if (freeMarkerRepoRead == null || freeMarkerRepoRead == Boolean.FALSE) {
      readFreemarkerVariables();
      // Set only after a successful initialisation; if readFreemarkerVariables throws, the flag
      // stays unset and a later beforeStep tries again.
      executionContext.put(FREEMARKER_REPOSITORY_READ, Boolean.TRUE);
    }
  }

  @Override
  public ExitStatus afterStep(StepExecution stepExecution) {
    return null;
  }

  private static void readFreemarkerVariables() {
    SxPool sxPool = SxPools.get(SxSQL_Server.DEFAULT_MANDANTEN_ID);
    Optional<Throwable> exception = sxPool.initRepository();
    if (exception.isPresent()) {
      throw new RuntimeException("Could not init pool repository for " + SxSQL_Server.DEFAULT_MANDANTEN_ID, exception.get());
    }
  }

  /**
   * Holds the work_mem value that setWorkMem read before changing it. resetWorkMem restores this
   * value, so both calls need the same instance and the same connection.
   */
  protected String currentWorkMem;

  /**
   * The work_mem in MB that the SQL tasklets set while they run; 0 leaves it.
   */
  protected int workMem;

  protected void setWorkMem(Connection con, int mBytes) throws SQLException {
    if (mBytes <= 0) {
      return;
    }
    // Example: 256 yields SET work_mem = '256MB'. Errors from SHOW or SET are logged rather than
    // thrown, so the statement then runs with the old value.
    String mem = mBytes + "MB";
    Statement st = con.createStatement();
    try {
      try (ResultSet rs = st.executeQuery("show work_mem")) {
        rs.next();
        currentWorkMem = rs.getString(1);
        st.execute("SET work_mem = '" + mem + "'");
        logger.info("Successfully set work_mem from " + currentWorkMem + " to " + mem);
      }
    } catch (Exception ex) {
      logger.error("Could not set work_mem from " + currentWorkMem + " to " + mem, ex);
    } finally {
      st.close();
    }
  }

  protected void resetWorkMem(Connection con) throws SQLException {
    if (currentWorkMem == null || currentWorkMem.isEmpty()) {
      return;
    }
    Statement st = con.createStatement();
    try {
      st.execute("SET work_mem = '" + currentWorkMem + "'");
    } finally {
      st.close();
    }
  }

}
