/*
 * Refreshes the metadata schema of a dbt project through MetadataImporter and maps any problem
 * onto the step's exit status. A failure can show up in two ways, as collected error messages
 * after a normal return or as a thrown exception. Both lead to FAILED with a description, and
 * execute returns FINISHED in every case.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.bianalysis.metadata.MetadataImporter;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UpdateMetadataTasklet implements Tasklet {
	static Logger logger = LoggerFactory.getLogger(ExecuteDbtTasklet.class);

    private DataSource dataSource;
	private String dbtProject;
	
	public UpdateMetadataTasklet(String dbtProject, DataSource dataSource) {
		this.dbtProject = dbtProject;
        this.dataSource = dataSource;
	}
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

        MetadataImporter importer = new MetadataImporter();
		try {
			importer.updateMetadataSchema(dbtProject, dataSource);
			// A normal return can still carry collected errors, so the list is checked even when
			// no exception was thrown.
			if (!importer.errorMessages.isEmpty()) {
				ExitStatus exitStatus = ExitStatus.FAILED;
				// ExitStatus is immutable, and addExitDescription returns a new instance, so the
				// result must be reassigned.
				exitStatus = exitStatus.addExitDescription(importer.getPrintableErrorMessages());
				contribution.setExitStatus(exitStatus);
				logger.error(importer.getPrintableErrorMessages());
			}
		} catch (Exception e) {
			ExitStatus exitStatus = ExitStatus.FAILED;
			String errorMsg = e.getMessage();
			// The description here is the exception message, not the importer's collected
			// messages.
			exitStatus = exitStatus.addExitDescription(errorMsg);
			contribution.setExitStatus(exitStatus);
			logger.error(importer.getPrintableErrorMessages());
		}

		return RepeatStatus.FINISHED;
	}
}
