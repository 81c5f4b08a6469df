package de.obrivik.servlet;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Program-wide settings: the WEB-INF folder that PathAndFileUtils resolves everything under, and
 * whether the program runs with HISinOne modules. The WEB-INF path defaults to obrivik/WEB-INF
 * relative to the working directory, like the command-line tools' context.
 */
public class ObriVikManager {
	public static boolean isHis1 = true;

	private static String WEB_INFPfad = "obrivik" + File.separator + "WEB-INF";

	public static void setWEB_INFPfad(String path) {
		WEB_INFPfad = path;
	}

	public static String getWEB_INFPfad() {
		return WEB_INFPfad;
	}

	/**
	 * True when the database holds no table in its current schema.
	 */
	public static boolean checkDatabaseEmpty(DataSource dataSource) {
		try (Connection con = dataSource.getConnection();
				ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), "%", new String[] { "TABLE" })) {
			return !rs.next();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
