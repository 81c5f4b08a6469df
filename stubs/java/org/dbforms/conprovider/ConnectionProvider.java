/*
 * Stand-in for the DbForms class of the same name, which no served registry has. DbForms is another
 * program; it creates its connection provider, calls init() once and then getConnection().
 */
package org.dbforms.conprovider;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ConnectionProvider
{
	protected abstract Connection getConnection() throws SQLException;

	protected abstract void init() throws Exception;
}
