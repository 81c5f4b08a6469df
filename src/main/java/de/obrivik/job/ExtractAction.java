/*
 * A leaf job action of type EXTRACT that describes copying one source table into a same-named
 * staging table, together with its filter script, include list, unload file and data source. The
 * main constructor builds the display name and fills in defaults.
 */
package de.obrivik.job;

import de.obrivik.etl.biad.SourceTable;
import de.obrivik.spring.service.EntityJobDescriptionSource;

import java.io.File;
import java.util.List;

public class ExtractAction extends ActionNode {
	public String unlFile;
	public String stagingSchema;	
	public String sourceTable;
	public String stagingTable;
	public String extractionScript;	
	public List<String> extractionInclude;
	public String dataSource;
	
	public ExtractAction(String id, String table, String extractionScript, List<String> extractionInclude, String stagingSchema, String unlFile, String dataSource, Integer systemInfoId, String mod) {
		super(makeName(id, unlFile, dataSource), null, systemInfoId, true, ActionType.EXTRACT);
		this.sourceTable = table;
		
		// A null or blank script becomes the always-true condition "1=1".
		this.extractionScript = extractionScript == null || extractionScript.isBlank() ? "1=1" : extractionScript;
		this.extractionInclude = extractionInclude;
		// stagingSchema must not be null, and a blank value falls back to "public".
		this.stagingSchema = stagingSchema.isBlank() ? "public" : stagingSchema ;
		this.stagingTable = String.format("%s", table);
		this.unlFile = unlFile;
		this.dataSource = dataSource;
	}

	/**
	 * Sets only the table and include list, leaving the name, id and other fields unset.
	 */
	public ExtractAction(String table, List<String> extractionInclude) {
		super();
		this.sourceTable = table;
		this.extractionInclude = extractionInclude;
	}
	
	public ExtractAction() {
	}
	
	/**
	 * The table name is used as both id and source table, and the system info id is always the
	 * BIAD constant.
	 */
	public static ExtractAction createFromSourceTable(SourceTable table, String unlFile, String schema, String sourceSystem) {
		return new ExtractAction(table.getName(), table.getName(), table.getExtractionScript(),
				table.getExtractionInclude(), schema, unlFile, sourceSystem, EntityJobDescriptionSource.SYSTEMINFO_ID_BIAD, null);
	}

	private static String makeName(String id, String unlFile, String dataSource) {
		// Uses the file name after the last separator; for example, id "abc", file "/d/abc.unl"
		// and source "src" give "Extract abc abc.unl (src)", while a path with no separator is
		// kept whole.
		String name = "Extract "+id+" "+unlFile.substring(unlFile.lastIndexOf(File.separatorChar)+1);
		if (dataSource != null && !dataSource.isEmpty()) {
			name += " ("+dataSource+")";
		}
		return name;
	}
	
}
