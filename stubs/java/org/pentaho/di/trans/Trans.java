/*
 * Stand-in for the Pentaho Kettle (PDI) transformation runner, which no served registry has. The
 * steps run one after the other within execute; see AbstractMeta for what running does here.
 */
package org.pentaho.di.trans;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.slf4j.LoggerFactory;

public class Trans
{
	private final TransMeta transMeta;
	private final Map<String, String> variables = new HashMap<>();
	private int errors;

	public Trans(TransMeta transMeta)
	{
		this.transMeta = transMeta;
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	public void execute(String[] arguments) throws KettleException
	{
		errors = transMeta.runSteps(LoggerFactory.getLogger(Trans.class), variables);
	}

	public void waitUntilFinished()
	{
	}

	public int getErrors()
	{
		return errors;
	}
}
