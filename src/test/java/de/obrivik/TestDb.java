/*
 * Gives tests the web application's settings, a JDBC data source built from them, and a started
 * Spring root context over the webapp folder. settings reads the properties file relative to the
 * working directory, and dataSource takes db.url, db.user and db.password from it.
 */
package de.obrivik;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** The CI database, found through the settings file of WEB-INF; system properties override it. */
public final class TestDb
{
	public static final String SETTINGS = "src/main/webapp/WEB-INF/obrivik.properties";

	private TestDb()
	{
	}

	public static Properties settings()
	{
		Properties props = new Properties();
		// The path is relative to the working directory, so tests must run from the project root;
		// a missing or unreadable file becomes an IllegalStateException.
		try (InputStream in = new FileInputStream(SETTINGS))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		// Only keys already in the file can be overridden: -Ddb.url=... replaces the file's
		// db.url, but a system property the file lacks is never added.
		for (String key : props.stringPropertyNames())
		{
			props.setProperty(key, System.getProperty(key, props.getProperty(key)));
		}
		return props;
	}

	public static DataSource dataSource()
	{
		Properties props = settings();
		return new DriverManagerDataSource(props.getProperty("db.url"), props.getProperty("db.user"),
				props.getProperty("db.password"));
	}

	/** The web application's root context, WEB-INF/applicationContext.xml, started. */
	public static XmlWebApplicationContext webApplicationContext()
	{
		XmlWebApplicationContext ctx = new XmlWebApplicationContext();
		// The base path plus FileSystemResourceLoader make /WEB-INF/... resolve to files under
		// src/main/webapp.
		ctx.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
		ctx.setConfigLocation("/WEB-INF/applicationContext.xml");
		// refresh loads the bean definitions and creates the singletons; the context cannot be
		// used before it.
		ctx.refresh();
		return ctx;
	}
}
