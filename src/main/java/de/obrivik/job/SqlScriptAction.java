/*
 * A leaf job action of type DOSQL that runs a SQL script given either as a file path or as inline
 * text. The shorter constructors delegate to the six-argument one, which defaults both data source
 * and SQL variable source to "eduetl" and inline to false.
 */
package de.obrivik.job;

import java.io.File;

public class SqlScriptAction extends ActionNode{

	public String databaseSystem;
	public String sqlScript;
	public Boolean isInline = false;	
	/**
	 * Stays -1 unless the constructor that takes a limit sets it.
	 */
	public Integer limitDebugStmts = -1;
	public String dataSource;
	public String sqlVarDataSource;
	
	public SqlScriptAction(String databaseSystem, Integer systemInfoId, String sqlScript) {
		this(databaseSystem, "eduetl", "eduetl", systemInfoId, sqlScript, false);
	}
	
	public SqlScriptAction(String databaseSystem, Integer systemInfoId, String sqlScript, boolean inline) {
		this(databaseSystem, "eduetl", "eduetl", systemInfoId, sqlScript, inline);
	}
	
	public SqlScriptAction(String databaseSystem, String dataSource, String sqlVarDataSource, Integer systemInfoId, String sqlScript) {
		this(databaseSystem, dataSource, sqlVarDataSource, systemInfoId, sqlScript, false);
	}	
	
	public SqlScriptAction(String databaseSystem, String dataSource, String sqlVarDataSource, Integer systemInfoId, String sqlScript, boolean inline) {
		// Inline scripts are named by their first ten characters at most, so "select 1 from t"
		// gives "Execute sql script Inline select 1 ", while file scripts use the file name after
		// the last separator.
		super("Execute sql script " + (inline ? "Inline " + sqlScript.substring(0, sqlScript.length() < 10 ? sqlScript.length() : 10 ) : sqlScript.substring(sqlScript.lastIndexOf(File.separatorChar)+1)), null, systemInfoId, true, ActionType.DOSQL);
		this.databaseSystem = databaseSystem;
		this.sqlScript = sqlScript;
		this.isInline = inline;
		this.dataSource = dataSource;
		this.sqlVarDataSource = sqlVarDataSource;
	}
	
	/**
	 * Always non-inline; sets the limit after delegating.
	 */
	public SqlScriptAction(String databaseSystem, String dataSource, String sqlVarDataSource, Integer systemInfoId, String sqlScriptPath, Integer limitDebugStmts) {
		this(databaseSystem, dataSource, sqlVarDataSource, systemInfoId, sqlScriptPath, false);
		this.limitDebugStmts = limitDebugStmts;
	}
	
	public SqlScriptAction() {
	}
	

}
