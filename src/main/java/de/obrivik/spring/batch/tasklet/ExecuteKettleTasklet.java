/*
 * Runs one Kettle script in embedded mode for SxSQL_Server.DEFAULT_MANDANTEN_ID with an empty
 * parameter map; its listener callbacks do nothing.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.bin.fm.EtlStarter;
import de.obrivik.servlet.SxSQL_Server;

import java.io.File;
import java.util.HashMap;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.core.io.Resource;

public class ExecuteKettleTasklet implements Tasklet, StepExecutionListener {

    private Resource kettleScript;

    public ExecuteKettleTasklet(Resource kettleScript) {
        this.kettleScript = kettleScript;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {

    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        return null;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception{


        // getFile needs a resource backed by the file system and throws otherwise. Any exception
        // here propagates out of execute and fails the step.
        File kettleScriptFile = this.kettleScript.getFile();

        EtlStarter etlStarter = new EtlStarter(SxSQL_Server.DEFAULT_MANDANTEN_ID);
        etlStarter.kettleCallEmbedded(kettleScriptFile.getAbsolutePath(), new HashMap<>(), true);

        return RepeatStatus.FINISHED;
    }
}
