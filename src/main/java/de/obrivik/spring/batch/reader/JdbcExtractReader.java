/*
 * Builds a staging DDL script and a filtered SELECT for one source table, then reads the source
 * rows through the inherited cursor reader. beforeStep reads the table's column metadata and turns
 * it into a column list for the query and column definitions for the CREATE TABLE, skipping
 * excluded and non-included columns. The DDL stays in createTableStmt until afterStep writes it to
 * a .sql file named after the source table. The two callbacks must therefore run in that order on
 * one instance.
 */
package de.obrivik.spring.batch.reader;

import de.obrivik.job.ExtractAction;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.database.JdbcCursorItemReader;

public class JdbcExtractReader<T> extends JdbcCursorItemReader<T> implements StepExecutionListener  {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private ExtractAction extractAction;

    /**
     * beforeStep overwrites createTableStmt and selectFromTableStmt with their filled-in results,
     * so after one call these fields hold finished SQL, not templates.
     */
    public String dropTableStmt = "DROP TABLE IF EXISTS %s.%s CASCADE;";
    public String createSchemaStmt = "CREATE SCHEMA IF NOT EXISTS %s;";
    public String createTableStmt = "CREATE TABLE %s.%s (%s);";
    public String selectFromTableStmt = "SELECT %s from %s WHERE %s;";
    // Columns left out of the generated sql statements
    private List<String> colsToExclude = Arrays.asList("lock_version");

    private DataSource dataSource;
    private DataSource targetDataSource;

  public JdbcExtractReader(ExtractAction extractAction, DataSource dataSource) {
    this.extractAction = extractAction;
    this.dataSource = dataSource;
  }


  public void beforeStep(StepExecution stepExecution) {

      setDataSource(dataSource);

      String selectBody = "";
      String createBody = "";
      List<String> selectElements = new ArrayList<>();
      List<String> createElements = new ArrayList<>();

      try (Connection con = dataSource.getConnection()) {

          // Columns are looked up only in the connection's current schema; a table in another
          // schema yields no rows and counts as missing.
          String schema = con.getSchema();
          DatabaseMetaData dbm = con.getMetaData();

          // Get table columns
          try (ResultSet columns = dbm.getColumns(null, schema, extractAction.sourceTable, null)) {
              while (columns.next()) {

                  String col = columns.getString("COLUMN_NAME");
                  String type = columns.getString("TYPE_NAME");
                  String nullable = columns.getString("IS_NULLABLE").equals("NO") ? "not null":"";

                  if (colsToExclude.contains(col)) {
                      continue;
                  }
                  // A null or empty include list keeps every column not excluded above; otherwise
                  // only names listed exactly are kept.
                  if (extractAction.extractionInclude != null && !extractAction.extractionInclude.isEmpty() && !extractAction.extractionInclude.contains(col)) {
                      continue;
                  }

                  selectElements.add(col);
                  // Example: id (integer, IS_NULLABLE NO) and name (varchar, YES) give selectBody
                  // 'id, name' and createBody 'id integer not null, name varchar ' with a trailing
                  // space.
                  createElements.add(String.format("%s %s %s", col, type, nullable));

              }
              selectBody = String.join(", ", selectElements);
              createBody = String.join(", ", createElements);
          }

      } catch (SQLException e) {
          // A SQL error fails the step; afterStep then writes an empty .sql file for this table.
          createTableStmt = "";
          throw new IllegalStateException("Couldn't read the columns of " + extractAction.sourceTable, e);
      }

      // Also reached when the table exists but every column was filtered out; the script written
      // later is then empty.
      if (createBody.isEmpty()) {
          logger.warn("Unable to extract Table '" + extractAction.sourceTable + "' because it does not exist.");
          createTableStmt = "";
          setSql("select");
      } else {

          // Create Table
          createTableStmt = String.format(dropTableStmt, extractAction.stagingSchema, extractAction.stagingTable)
                  + String.format(createTableStmt, extractAction.stagingSchema, extractAction.stagingTable, createBody);

          // With stagingSchema s and stagingTable t this gives 'DROP TABLE IF EXISTS s.t
          // CASCADE;CREATE TABLE s.t (...);'. For any dataSource other than the one compared here,
          // a CREATE SCHEMA for staging_<dataSource> is put in front.
          if(!extractAction.dataSource.equals("hisinone"))
            createTableStmt = String.format(createSchemaStmt, "staging_"+ extractAction.dataSource) +createTableStmt;

          // Copy Data from source
          selectFromTableStmt = String.format(selectFromTableStmt, selectBody, extractAction.sourceTable, extractAction.extractionScript);
          // The WHERE condition is extractionScript inserted verbatim, so it must be a complete
          // boolean expression.
          setSql(selectFromTableStmt);
          logger.info(getSql());
      }
  }

  public ExitStatus afterStep(StepExecution stepExecution){


      try {
          // Write sql files to FS
          String tablesDir = PathAndFileUtils.getUnloadPath("biad") + File.separator + "tables";
          Files.createDirectories(Paths.get(tablesDir));

          String unloadPath = tablesDir + File.separator + extractAction.sourceTable + ".sql";

          Path unloadFile = Paths.get(unloadPath);
          // An existing file is replaced, and the bytes are written in the platform default
          // charset.
          Files.deleteIfExists(unloadFile);
          Files.write(unloadFile, createTableStmt.getBytes());
      } catch (Exception e) {
          logger.error("Error creating table: " + extractAction.sourceTable);
          logger.error(createTableStmt);
          String errorMsg = e.getMessage();
          logger.error(errorMsg);

          // A failure is recorded on the step execution's exit status with its message, while the
          // method itself still returns COMPLETED.
          ExitStatus exitStatus = ExitStatus.FAILED;
          exitStatus = exitStatus.addExitDescription(errorMsg);

          stepExecution.setExitStatus(exitStatus);

      }


      return ExitStatus.COMPLETED;
  }

    public void setTargetDataSource(DataSource targetDataSource) {
        this.targetDataSource = targetDataSource;
    }
}
