/*
 * Reads the unload parameters stored for one systeminfo id from the unload_params table and stores
 * them as a String-to-String map in the job execution context under UNLOAD_PARAMS, where later
 * steps of the same job can read them. execute reaches that context through the step execution
 * saved in beforeStep, so the tasklet must also be registered as a listener of its step for
 * execute to work.
 */
package de.obrivik.spring.batch.tasklet;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

public class UnloadParamReaderTasklet implements Tasklet, StepExecutionListener {

	private JdbcTemplate jdbcTemplate;
	private Integer systeminfoId;
	
	private StepExecution stepExecution;

	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public UnloadParamReaderTasklet(int systeminfoId, DataSource dataSource) {
		this.systeminfoId = systeminfoId;
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		// execute dereferences this field, so this callback has to run before execute.
		this.stepExecution = stepExecution;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Reports COMPLETED no matter what execute did.
		return ExitStatus.COMPLETED;
	}
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		assert systeminfoId != null;
		Map<String, String> unloadParams = new HashMap<>();
		//job execution context!
		ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
		// The callback runs once per row; a repeated param_id overwrites the earlier value, and a
		// systeminfo id with no rows still stores an empty map.
		jdbcTemplate.query("select param_id, param_val from unload_params where systeminfo_id = ?",
				new Object[]{systeminfoId}, resultSet -> {
					logger.info("PUT PARAM "+resultSet.getString("param_id")+"->"+
							resultSet.getString("param_val"));
					unloadParams.put(resultSet.getString("param_id"),resultSet.getString("param_val"));
				});
		// Putting the map on the job context rather than the step context is what lets other steps
		// of the job see it.
		executionContext.put("UNLOAD_PARAMS", unloadParams);
		return RepeatStatus.FINISHED;
	}


}
