/*
 * Runs checks before dbt: the local python3 must report version 3.9 or newer, and the database
 * user behind a data source must hold the CREATE privilege on the database. Each failure surfaces
 * as a checked exception with a readable message. Also resolves the models folder of a project.
 */
package de.obrivik.dbt;

import de.obrivik.util.PathAndFileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Checks that dbt can run here, and where a dbt project keeps its models.
 */
public final class DbtUtils {

	/** dbt-core needs Python 3.9 or newer. */
	private static final int MIN_PYTHON_MINOR = 9;

	private DbtUtils() {
	}

	public static void checkPythonCompatibility() throws UnsupportedPythonVersionException {
		String version;
		try {
			// Error output is merged, so the version text is read whichever stream Python prints
			// it on.
			Process p = new ProcessBuilder("python3", "--version").redirectErrorStream(true).start();
			version = new String(p.getInputStream().readAllBytes()).trim();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new UnsupportedPythonVersionException("Python 3 not found: " + e.getMessage());
		}
		// "Python 3.11.4" yields minor 11 and passes; "Python 3.8.10" yields 8 and fails, as does
		// any text without "Python 3.".
		Matcher m = Pattern.compile("Python 3\\.(\\d+)").matcher(version);
		if (!m.find() || Integer.parseInt(m.group(1)) < MIN_PYTHON_MINOR) {
			throw new UnsupportedPythonVersionException("dbt needs Python 3." + MIN_PYTHON_MINOR + " or newer, found: " + version);
		}
	}

	/**
	 * dbt creates the schemas of its models, so the user must be allowed to create schemas in the
	 * database.
	 */
	public static void checkDbtSchemaPermissions(DataSource dataSource) throws DbtPermissionException {
		try (Connection con = dataSource.getConnection();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT current_user, has_database_privilege(current_database(), 'CREATE')")) {
			rs.next();
			if (!rs.getBoolean(2)) {
				throw new DbtPermissionException("The user " + rs.getString(1) + " may not create schemas for dbt in this database");
			}
		} catch (SQLException e) {
			throw new DbtPermissionException("Could not check the dbt schema permissions: " + e.getMessage());
		}
	}

	public static Path getDbtModelsDirectory(String project) {
		return Paths.get(PathAndFileUtils.getDbtModelsDirectory(project));
	}
}
