/*
 * Lints a dbt project with SQLFluff through the dbt wrapper and turns the outcome into the step's
 * exit status. Progress is reported as the last step value from the run's callback, measured
 * against the count of .sql files under the project's models directory.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.dbt.DbtAction;
import de.obrivik.dbt.DbtExecutionState;
import de.obrivik.dbt.DbtRunRequest;
import de.obrivik.dbt.DbtRunResult;
import de.obrivik.dbt.DbtUtils;
import de.obrivik.dbt.DbtWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ExecuteSQLFluffTasklet implements Tasklet, InternalProgress {

  Logger logger = LoggerFactory.getLogger(getClass());

  private DbtWrapper dbtWrapper;

  private String dbtProject;

  private int progress = 0;

  public ExecuteSQLFluffTasklet(DbtWrapper dbtWrapper, String dbtProject) {
    this.dbtWrapper = dbtWrapper;
    this.dbtProject = dbtProject;
  }

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

    try {
      DbtRunRequest request = new DbtRunRequest(DbtAction.SQLFLUFF_LINT,
              dbtProject, (progressStep -> progress = progressStep));
      DbtRunResult result = dbtWrapper.execute(request);
      if (result.getState().equals(DbtExecutionState.SUCCESS)) {
        // Success sets COMPLETED explicitly; otherwise the exit description is 'Linting failed:'
        // followed by one error message per line.
        contribution.setExitStatus(ExitStatus.COMPLETED);
      } else {
        String message = "Linting failed: \n";
        message += String.join("\n", result.getErrorMessages());
        ExitStatus exitStatus = ExitStatus.FAILED;
        exitStatus = exitStatus.addExitDescription(message);
        contribution.setExitStatus(exitStatus);
      }
    } catch (Exception e) {
      // Exceptions are not rethrown; their message goes into a FAILED exit status, and the tasklet
      // still returns FINISHED.
      ExitStatus exitStatus = ExitStatus.FAILED;
      String errorMsg = e.getMessage();
      exitStatus = exitStatus.addExitDescription(errorMsg);
      contribution.setExitStatus(exitStatus);
    }

    return RepeatStatus.FINISHED;
  }

  @Override
  public int getInternalTotalStepsCount() {
    Path modelsDir = DbtUtils.getDbtModelsDirectory(dbtProject);
    int count = 0;
    // Counts regular .sql files at any depth: models/a.sql, models/staging/b.sql and
    // models/schema.yml give 2. An IOException from starting the walk leaves the count at 0.
    try (Stream<Path> files = Files.walk(modelsDir)) {
      count = (int) files
              .filter(Files::isRegularFile)
              .filter((p) -> p.toString().endsWith(".sql"))
              .count();
    } catch (IOException e) {
      logger.error("Couldn't count sql files in " + modelsDir, e);
    }

    return count;
  }

  @Override
  public int getInternalStepsExecutedCount() {
    // Last value stored by the lint run's progress callback; it is 0 before execute starts.
    return progress;
  }
}
