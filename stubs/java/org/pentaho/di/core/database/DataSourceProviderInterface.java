/*
 * Stand-in for the Pentaho Kettle (PDI) interface of the same name, which no served registry has.
 * Only the members that this project implements or calls are declared.
 */
package org.pentaho.di.core.database;

import javax.sql.DataSource;

public interface DataSourceProviderInterface
{
	enum DatasourceType
	{
		JNDI, POOLED
	}

	DataSource getNamedDataSource(String datasourceName) throws DataSourceNamingException;

	DataSource getNamedDataSource(String datasourceName, DatasourceType type) throws DataSourceNamingException;
}
