/*
 * Runs one upload step by handing the work to the ETL record-upload handler. The handler class is
 * loaded by name and created through its no-argument constructor. It is given the step properties,
 * the runtime parameters, an output writer and a fresh connection, then executed under the step's
 * unique name with xml output. Errors are logged and recorded on the step contribution instead of
 * being thrown.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.etl.ActionHandler.EtlActionHandlerI;
import de.obrivik.etl.ActionHandler.EtlActionHandlerUploadRecords;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Properties;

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

public class UploadFileTasklet implements Tasklet, StepExecutionListener {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	private Properties stepProperties;
	private Properties runTimeParams;
	private DataSource dataSource;
	private String stepUniquename;
	/**
	 * Serves both as the handler's output writer and as the first argument of its execute call.
	 */
	private StringWriter sw = new StringWriter();
	
	public UploadFileTasklet(String stepUniquename, Properties stepProperties, Properties runTimeParams, DataSource dataSource) {
		this.stepUniquename = stepUniquename;
		this.stepProperties = stepProperties;
		this.runTimeParams = runTimeParams;
		this.dataSource = dataSource;
	}
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Returning null leaves the exit status that execute set unchanged.
		return null;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// The connection is closed when this block exits, whether the handler finished or threw.
		try (Connection con = dataSource.getConnection()) {
			@SuppressWarnings("unchecked")
			
			Class<EtlActionHandlerUploadRecords> handlerClass = (Class<EtlActionHandlerUploadRecords>) Class
                    .forName("de.obrivik.etl.ActionHandler.EtlActionHandlerUploadRecords");
			// Creating the handler through reflection means a missing class or constructor also
			// lands in the catch below rather than failing the job.
			EtlActionHandlerI handler = handlerClass.getDeclaredConstructor().newInstance();
			handler.setHandlerSpecificProperties(stepProperties);
			handler.setRunTimeParams(runTimeParams);
			handler.setOutputStringWriter(sw);
            handler.setConnection(con);
			// Unlike the unload tasklet, no format property is consulted; the format is always
			// xml.
			handler.execute(sw, "default", stepUniquename, "xml");
		} catch (Exception e) {
			// The step still returns FINISHED; its exit status is FAILED with the exception message.
			logger.error("Fehler beim Step "+stepUniquename+": ", e);
			contribution.setExitStatus(ExitStatus.FAILED.addExitDescription(e.getMessage()));
		}
		return RepeatStatus.FINISHED;
	}
}
