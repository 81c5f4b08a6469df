/*
 * Every DataSource method except the two getConnection variants passes straight through to the
 * unrestricted data source. Each new connection goes through resetOrClose, which runs reset and,
 * if reset fails, closes the connection before rethrowing. reset does nothing outside row level
 * security mode. Otherwise it clears any role and temporary tables left on the connection, then
 * switches to a role built from the current user's name and role, unless there is no user or the
 * user is the BI admin.
 */
package de.obrivik.spring.config;

import de.obrivik.access.SqlAccessRestrictor;
import de.obrivik.common.SxUser;
import de.obrivik.spring.service.UserService;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Wraps the unrestricted data source. With row level security active, every
 * connection handed out is reset and switched to the database role of the
 * current user.
 */
public class DataSourceDiscardingUserStuff implements DataSource {

    @Autowired
    @Qualifier("unrestrictedDataSource")
    private DataSource unrestrictedDataSource;

    @Autowired
    private UserService userService;

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	return unrestrictedDataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
	return unrestrictedDataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	return unrestrictedDataSource.isWrapperFor(iface);
    }

    @Override
    public Connection getConnection() throws SQLException {
	// The reset runs on every checkout, so in row level security mode a pooled connection starts
	// from the session role whatever its previous borrower set.
	return resetOrClose(unrestrictedDataSource.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
	return resetOrClose(unrestrictedDataSource.getConnection(username, password));
    }

    private Connection resetOrClose(Connection conn) throws SQLException {
	try {
	    reset(conn);
	} catch (SQLException e) {
	    // the caller gets no connection, so it goes back to the pool here
	    conn.close();
	    throw e;
	}
	return conn;
    }

    private void reset(Connection conn) throws SQLException {
	// In any other access mode the connection is returned as the pool gave it, with no statements
	// run.
	if (SqlAccessRestrictor.rechteModus != SqlAccessRestrictor.Rechtekonzept.ROW_LEVEL_SECURITY)
	    return;
	try (Statement s = conn.createStatement()) {
	    // RESET ROLE returns to the login's own role and DISCARD TEMP drops temporary tables. This
	    // comes before the user check so that admins and calls without a user also get a cleared
	    // connection.
	    s.execute("RESET ROLE; DISCARD TEMP;");
	}
	SxUser user = (SxUser) userService.currentUserDetails();
	// With no current user, or the role role_bi_admin in any letter case, the connection keeps the
	// unrestricted login role.
	if (user == null || user.getRole().toLowerCase().equals("role_bi_admin"))
	    return;

	// User name Test with role ROLE_USER gives sx_user_test_role_user.
	String dbUser = String.format("sx_user_%s_%s", user.getName().toLowerCase(), user.getRole().toLowerCase());
	try (Statement s = conn.createStatement()) {
	    // Embedded double quotes are doubled so the whole name stays one quoted identifier, which
	    // also keeps its lower case.
	    s.execute("SET ROLE \"" + dbUser.replace("\"", "\"\"") + "\";");
	}

    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
	return unrestrictedDataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
	unrestrictedDataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
	unrestrictedDataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
	return unrestrictedDataSource.getLoginTimeout();
    }

}
