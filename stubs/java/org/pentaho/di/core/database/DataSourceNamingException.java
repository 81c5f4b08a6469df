/*
 * Stand-in for the Pentaho Kettle (PDI) exception of the same name, which no served registry has.
 */
package org.pentaho.di.core.database;

public class DataSourceNamingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSourceNamingException(String message)
	{
		super(message);
	}
}
