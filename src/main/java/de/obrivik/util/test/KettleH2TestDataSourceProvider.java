package de.obrivik.util.test;

import de.obrivik.servlet.SxSQL_Server;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcDataSource;
import org.pentaho.di.core.database.DataSourceNamingException;
import org.pentaho.di.core.database.DataSourceProviderInterface;

/**
 * Dynamisch Datenquelle bauen und an liefern:
 * H2 Test DB unter "jdbc:h2:mem:eduetl;DB_CLOSE_DELAY=-1;MODE=POSTGRESQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=KEY,VALUE;BUILTIN_ALIAS_OVERRIDE=TRUE"
 */


public class KettleH2TestDataSourceProvider implements DataSourceProviderInterface{

	private Logger logger = Logger.getLogger(getClass());
	private String mandantenID = SxSQL_Server.DEFAULT_MANDANTEN_ID;
	private String h2Url;
	
	
	public KettleH2TestDataSourceProvider(String mandantenID, Logger logger, String h2Url){

		// A null logger keeps the class's own logger, so the info call below always has a logger.
		if(logger!=null)
			this.logger = logger;
		
		this.h2Url = h2Url;
		this.mandantenID = mandantenID;
		// An empty or null client ID falls back to the default client.
		if(this.mandantenID==null || this.mandantenID.equals(""))
			this.mandantenID=SxSQL_Server.DEFAULT_MANDANTEN_ID;
		
		this.logger.info("Kettle H2 DB Provider inited with url="+h2Url);

	}

	public KettleH2TestDataSourceProvider(String mandantenID, Logger logger){
		// This is the default in-memory H2 URL. It uses PostgreSQL mode, lower-case names and
		// allows KEY and VALUE as identifiers.
		this(mandantenID,logger,"jdbc:h2:mem:eduetl;DB_CLOSE_DELAY=-1;MODE=POSTGRESQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=KEY,VALUE;BUILTIN_ALIAS_OVERRIDE=TRUE");
	}

	

	 /**
	   * 
	   * Retrieve a named data source.
	   *
	   * @param ds A name referencing the data source you wish to retrieve
	   * @return a named data source
	   * @throws DataSourceNamingException
	   */
	public DataSource getNamedDataSource(String ds) throws DataSourceNamingException{
		// Only the exact, case-sensitive name "eduetl" is served. Any other name fails with the
		// naming exception, so Kettle cannot be handed this database under another name.
		if(!ds.equals("eduetl")){
			throw new DataSourceNamingException("Data source name unknown: "+ds);
		}
				
		// A new data source is built on every call. With the default in-memory URL,
		// DB_CLOSE_DELAY=-1 keeps the H2 database open until the JVM ends, so every returned
		// source sees the same data.
		JdbcDataSource dataSource= new JdbcDataSource();
		dataSource.setURL(h2Url); //JDBC URL
		dataSource.setUser("sa");
			
		return dataSource;

	}
	
	/**
	   * Retrieve a named data source. Through the two Datasourcetypes 
	   * DatabaseInterface and DatasourceType you can programmatically 
	   * decide which type of Datasource you'd prefer to return. This is
	   * used for example if there is a key/value map for a particular
	   * datasource where you need to decide whether it should be used for a
	   * JNDI type db connection, or rather a JDBC connection.
	   *
	   * @param name A name referencing the data source you wish to retrieve
	   * @param datasourceType The type of data source you wish to retrieve
	   * @return a named data source
	   * @throws DataSourceNamingException
	   */
	@Override
	public DataSource getNamedDataSource(String name,
			DatasourceType datasourceType) throws DataSourceNamingException {
		//Regardless of the DataSourceType, we'll always return the
		//H2 data source
		return getNamedDataSource(name);
	}


}
