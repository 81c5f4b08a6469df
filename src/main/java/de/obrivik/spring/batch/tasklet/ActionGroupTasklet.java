/*
 * Single-pass tasklet that calls saveAllAttributeGroups on the given adapter.
 */
package de.obrivik.spring.batch.tasklet;

import de.obrivik.bianalysis.service.DbMetaAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ActionGroupTasklet implements Tasklet{


    static Logger logger = LoggerFactory.getLogger(ActionGroupTasklet.class);

    private DbMetaAdapter dbMetaAdapter;

    public ActionGroupTasklet(DbMetaAdapter dbMetaAdapter){
        this.dbMetaAdapter = dbMetaAdapter;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

        try {
            dbMetaAdapter.saveAllAttributeGroups();
        } catch (Exception e) {
            // The exception is not rethrown; it becomes a FAILED exit status carrying its message
            // on the contribution. The tasklet still returns FINISHED, so it is not repeated.
            ExitStatus exitStatus = ExitStatus.FAILED;
            String errorMsg = e.getMessage();
            exitStatus = exitStatus.addExitDescription(errorMsg);
            contribution.setExitStatus(exitStatus);
        }

        return RepeatStatus.FINISHED;
    }
}
