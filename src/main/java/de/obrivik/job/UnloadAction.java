/*
 * A leaf job action of type UNLOAD that holds the SQL to run, the target unload file, the data
 * source, the SQL variable source and the source versions. The eight-argument constructor also
 * sets databaseSystem, which otherwise stays null.
 */
package de.obrivik.job;

import java.io.File;

public class UnloadAction extends ActionNode{
	public String sql;
	public String unlFile;	
	public String dataSource;
	public String sqlVarSource;
	public String sourceVersions;
	public String databaseSystem;

	public UnloadAction(String id, String sql, String unlFile, String dataSource, String sqlVarSource, Integer systemInfoId, String sourceVersions) {
		super(makeName(id, unlFile, dataSource), null, systemInfoId, true, ActionType.UNLOAD);
		this.sql = sql;
		this.unlFile = unlFile;
		this.dataSource = dataSource;
		this.sqlVarSource = sqlVarSource;
		this.sourceVersions = sourceVersions;
	}
	
	public UnloadAction(String id, String sql, String unlFile, String dataSource, String sqlVarSource, Integer systemInfoId, String sourceVersions, String databaseSystem) {
		this(id,  sql, unlFile,  dataSource, sqlVarSource, systemInfoId, sourceVersions);
		this.databaseSystem = databaseSystem;
	}
	
	
	public UnloadAction() {		
	}

	private static String makeName(String id, String unlFile, String dataSource) {
		// For example, id "abc", file "/d/abc.unl" and source "src" give "Unload abc abc.unl
		// (src)"; a null or empty source adds no suffix, and unlFile must not be null.
		String name = "Unload "+id+" "+unlFile.substring(unlFile.lastIndexOf(File.separatorChar)+1);
		if (dataSource != null && !dataSource.isEmpty()) {
			name += " ("+dataSource+")";
		}
		return name;
	}
}
