package de.obrivik.job;

import java.io.File;

/**
 * Loads an unload file into a table. A csv file (the output of an ExtractAction, loaded into a
 * schema-qualified table) goes through the PostgreSQL COPY API, which alone parses csv.
 */
public class LoadAction extends ActionNode {

	public boolean refresh;
	public String delimiter;
	public String database;
	public String tableName;
	public String unlFilePath;
	public boolean checkEmpty;
	public boolean usePostgresCopyApi;
	public boolean isCsv;

	public LoadAction(Integer systemInfoId, boolean refresh, String delimiter, boolean header, String database, String tableName, String unlFilePath) {
		this(systemInfoId, refresh, delimiter, header, database, tableName, unlFilePath, false);
	}

	public LoadAction(Integer systemInfoId, boolean refresh, String delimiter, boolean header, String database, String tableName, String unlFilePath, boolean isCsv) {
		super("Load " + tableName + " from " + unlFilePath.substring(unlFilePath.lastIndexOf(File.separatorChar) + 1), null, systemInfoId, true, ActionType.LOAD);
		this.refresh = refresh;
		this.delimiter = delimiter;
		this.database = database;
		this.tableName = tableName;
		this.unlFilePath = unlFilePath;
		this.isCsv = isCsv;
		this.usePostgresCopyApi = isCsv;
	}

	public LoadAction() {
	}
}
