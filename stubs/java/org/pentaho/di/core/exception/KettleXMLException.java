/*
 * Stand-in for the Pentaho Kettle (PDI) exception of the same name, which no served registry has.
 */
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException
{
	private static final long serialVersionUID = 1L;

	public KettleXMLException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
