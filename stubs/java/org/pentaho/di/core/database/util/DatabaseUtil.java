/*
 * Stand-in for the Pentaho Kettle (PDI) class of the same name, which no served registry has:
 * holds the provider that resolves the named (JNDI) connections of jobs and transformations.
 */
package org.pentaho.di.core.database.util;

import org.pentaho.di.core.database.DataSourceProviderInterface;

public class DatabaseUtil
{
	private static DataSourceProviderInterface dataSourceProvider;

	public static void setDataSourceProviderInterface(DataSourceProviderInterface provider)
	{
		dataSourceProvider = provider;
	}

	public static DataSourceProviderInterface getDataSourceProviderInterface()
	{
		return dataSourceProvider;
	}
}
