package de.obrivik.db;

import de.obrivik.spring.service.ApplicationContextHolder;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.dbforms.conprovider.ConnectionProvider;

/**
 * A {@link org.dbforms.conprovider.ConnectionProvider} which returns a connection from the Spring bean
 * named "dataSource" of type {@link javax.sql.DataSource}.
 */
public class SpringBeanConnectionProvider extends ConnectionProvider
{
    /** stores the DataSource */
    private DataSource dataSource;


    /**
     * Creates a new SpringBeanConnectionProvider object.
     *
     * @throws Exception
     */
    public SpringBeanConnectionProvider()
            throws Exception
    {
    }

    protected Connection getConnection()
            throws SQLException
    {
        // Throws NullPointerException if init has not run first, because dataSource is only set
        // there.
        return dataSource.getConnection();
    }

    /**
     * Looks up the DataSource bean from the Spring application context.
     *
     * @throws Exception
     */
    protected void init()
            throws Exception
    {
        // The bean is looked up once; every later connection comes from this same DataSource.
        dataSource = ApplicationContextHolder.getBean("dataSource", DataSource.class);
    }

}
