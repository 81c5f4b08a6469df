/*
 * Stand-in for the Pentaho Kettle (PDI) exception of the same name, which no served registry has.
 */
package org.pentaho.di.core.exception;

public class KettleException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KettleException(String message)
	{
		super(message);
	}

	public KettleException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
