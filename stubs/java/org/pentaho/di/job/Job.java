/*
 * Stand-in for the Pentaho Kettle (PDI) job runner, which no served registry has. Like the engine's
 * it runs in its own thread; see AbstractMeta for what running does here.
 */
package org.pentaho.di.job;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.repository.Repository;
import org.slf4j.LoggerFactory;

public class Job extends Thread
{
	private final JobMeta jobMeta;
	private final Map<String, String> variables = new HashMap<>();
	private volatile int errors;

	public Job(Repository repository, JobMeta jobMeta)
	{
		super("Kettle job " + jobMeta.getName());
		this.jobMeta = jobMeta;
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	@Override
	public void run()
	{
		errors = jobMeta.runSteps(LoggerFactory.getLogger(Job.class), variables);
	}

	public void waitUntilFinished() throws InterruptedException
	{
		join();
	}

	public int getErrors()
	{
		return errors;
	}
}
