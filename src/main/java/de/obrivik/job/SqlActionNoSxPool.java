package de.obrivik.job;

import java.io.File;

/**
 * A script run as it is, without the SxPool and Freemarker (the kern bootstrap .tab files).
 */
public class SqlActionNoSxPool extends ActionNode {

	public String sqlScriptPath;
	public String database;

	public SqlActionNoSxPool(String sqlScriptPath, String database, Integer systemInfoId) {
		super("Execute sql script " + sqlScriptPath.substring(sqlScriptPath.lastIndexOf(File.separatorChar) + 1), null, systemInfoId, true, ActionType.SQL_NO_SXPOOL);
		this.sqlScriptPath = sqlScriptPath;
		this.database = database;
	}

	public SqlActionNoSxPool() {
	}
}
