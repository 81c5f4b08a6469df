/*
 * Holds named JDBC data sources in a map and hands them to Pentaho's data source lookup by name.
 * The typed lookup ignores the type and defers to the name-only lookup, and close shuts down every
 * held pool.
 */
package de.obrivik.spring.batch;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.pentaho.di.core.database.DataSourceNamingException;
import org.pentaho.di.core.database.DataSourceProviderInterface;

public class His1DataSources implements DataSourceProviderInterface
{

	private Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

	public His1DataSources(Map<String, ? extends DataSource> dataSources)
	{
		// Copies the given entries into this instance's own map, so later changes to the argument
		// map are not seen here.
		this.dataSources.putAll(dataSources);
	}

	public His1DataSources()
	{
	}

	public DataSource get(String key)
	{
		return dataSources.get(key);
	}

	public boolean containsKey(String key)
	{
		return dataSources.containsKey(key);
	}

	@Override
	public javax.sql.DataSource getNamedDataSource(String datasourceName) throws DataSourceNamingException
	{
		// An unknown name yields null from the map; no DataSourceNamingException is raised here.
		return get(datasourceName);
	}

	@Override
	public javax.sql.DataSource getNamedDataSource(String datasourceName, DatasourceType type) throws DataSourceNamingException
	{
		return getNamedDataSource(datasourceName);
	}

	public Set<String> getKeys()
	{
		return dataSources.keySet();
	}

	/* Closes all held data sources manually; they are expected to be Hikari pools. */
	public void close()
	{
		for (DataSource ds : dataSources.values())
		{
			((HikariDataSource) ds).close();
		}
	}

}
