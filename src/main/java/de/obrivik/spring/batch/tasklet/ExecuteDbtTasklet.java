/*
 * Runs a dbt build, or dbt tests when dbtTest is set, for one project and selection, and generates
 * docs only if that run succeeded. Python compatibility is checked at construction and again
 * before the step, together with the schema permissions on the data source. Progress is exposed
 * through InternalProgress: the run's callback updates totalStepsExecuted.
 * getInternalTotalStepsCount asks dbt for the node count and stores it in totalSteps.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.conf.ApplicationConfig;
import de.obrivik.dbt.DbtAction;
import de.obrivik.dbt.DbtExecutionState;
import de.obrivik.dbt.DbtPermissionException;
import de.obrivik.dbt.DbtRunRequest;
import de.obrivik.dbt.DbtRunResult;
import de.obrivik.dbt.DbtUtils;
import de.obrivik.dbt.DbtWrapper;
import de.obrivik.dbt.UnsupportedPythonVersionException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ExecuteDbtTasklet implements Tasklet, StepExecutionListener, InternalProgress {

    static Logger logger = LoggerFactory.getLogger(ExecuteDbtTasklet.class);

    /**
     * Read once at class load; the configured value must be an Integer number of seconds, e.g.
     * 3600 becomes 3,600,000 ms.
     */
    private static final long DBT_TIMEOUT_MILLISECONDS =
            (Integer) ApplicationConfig.getWithType(ApplicationConfig.Key.dbt_job_execution_timeout_seconds) * 1_000L;

    private final String dbtProject;

    private final String dbtSelect;

    private final DataSource dataSource;

    private final boolean dbtTest;

    private int totalStepsExecuted = 0;

    private int totalSteps = 0;

    private DbtWrapper dbtWrapper;

    public ExecuteDbtTasklet(DbtWrapper dbtWrapper, DataSource dataSource, String dbtProject, String dbtSelect, boolean dbtTest)
            throws UnsupportedPythonVersionException {
        this.dbtWrapper = dbtWrapper;
        this.dbtProject = dbtProject;
        this.dataSource = dataSource;
        this.dbtSelect = dbtSelect;
        this.dbtTest = dbtTest;
        DbtUtils.checkPythonCompatibility();
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {

        try {
            // Check that dbt will work
            DbtUtils.checkPythonCompatibility();
            DbtUtils.checkDbtSchemaPermissions(dataSource);
        } catch (UnsupportedPythonVersionException | DbtPermissionException e) {
            // Wrapping in RuntimeException makes beforeStep fail, so the step stops before execute
            // runs.
            throw new RuntimeException(e);
        }

    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

        try {
            DbtRunRequest request;
            DbtAction action = this.dbtTest ? DbtAction.TEST : DbtAction.BUILD;
            // The callback stores each reported progress step as the executed count.
            request = new DbtRunRequest(action, dbtProject, dbtSelect, DBT_TIMEOUT_MILLISECONDS,
                    progressStep -> totalStepsExecuted = progressStep);

            DbtRunResult result = dbtWrapper.execute(request);
            if (result.getState() != DbtExecutionState.SUCCESS) {
                String errorMessage = String.join(System.lineSeparator(), result.getErrorMessages());
                contribution.setExitStatus(ExitStatus.FAILED.addExitDescription(errorMessage));
            } else {
                // Only start generating docs if other statements were successful
                request = new DbtRunRequest(DbtAction.GENERATE_DOCS, dbtProject, dbtSelect);
                // The docs run uses the same project and selection, but it gets no timeout and no
                // progress callback.
                result = dbtWrapper.execute(request);
                if (result.getState() != DbtExecutionState.SUCCESS) {
                    String errorMessage = String.join(System.lineSeparator(), result.getErrorMessages());
                    contribution.setExitStatus(ExitStatus.FAILED.addExitDescription(errorMessage));
                }
            }

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            Throwable cause = e.getCause();
            if (cause != null) {
                // When there is a cause, its message replaces the outer exception's message in the
                // exit description.
                errorMsg = cause.getMessage();
            } else {
                logger.warn("No cause given for exception!");
            }

            ExitStatus exitStatus = ExitStatus.FAILED;
            exitStatus = exitStatus.addExitDescription(errorMsg);
            contribution.setExitStatus(exitStatus);
        }

        // Ends one above the total whatever the outcome: 12 nodes leave 13. If the total was never
        // fetched, totalSteps is 0 and this gives 1.
        totalStepsExecuted = totalSteps + 1;
        return RepeatStatus.FINISHED;
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        return null;
    }

    @Override
    public int getInternalStepsExecutedCount() {
        return totalStepsExecuted;
    }

    @Override
    public int getInternalTotalStepsCount() {

        // Each call starts a separate dbt node-count run with the same timeout, and the result
        // also sets the base for the final executed count.
        DbtAction action = this.dbtTest ? DbtAction.NODE_COUNT_TEST : DbtAction.NODE_COUNT_BUILD;
        DbtRunRequest request = new DbtRunRequest(action, dbtProject, dbtSelect, DBT_TIMEOUT_MILLISECONDS);
        DbtRunResult result = dbtWrapper.execute(request);
        totalSteps = result.getNodeCount();

        return result.getNodeCount();
    }
}
