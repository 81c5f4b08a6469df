package de.obrivik.job;

/**
 * One SQL statement run on a data source; the name is the given id or, without one, the start of
 * the SQL.
 */
public class SqlAction extends ActionNode {

	public String databaseSystem;
	public String dataSource;
	public String sqlVarDataSource;
	public String sql;

	public SqlAction(String id, Integer systemInfoId, String databaseSystem, String dataSource, String sqlVarDataSource, String sql) {
		this(id, systemInfoId, databaseSystem, dataSource, sqlVarDataSource, null, sql);
	}

	public SqlAction(String id, Integer systemInfoId, String databaseSystem, String dataSource, String sqlVarDataSource, String version, String sql) {
		super(id != null ? id : "Execute sql " + sql.strip().substring(0, Math.min(sql.strip().length(), 30)), id, systemInfoId, true, ActionType.SQL);
		this.databaseSystem = databaseSystem;
		this.dataSource = dataSource;
		this.sqlVarDataSource = sqlVarDataSource;
		this.sql = sql;
	}

	public SqlAction() {
	}
}
