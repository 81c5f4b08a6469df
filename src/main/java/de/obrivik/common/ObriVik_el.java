/*
 * Holds the rows, column names and column type codes of one legacy report result, together with
 * two flags, all as given to the constructor and read back unchanged.
 */
package de.obrivik.common;

import java.util.Collection;

/**
 * Result of a legacy report query: rows, column names and JDBC-style column type codes.
 */
public class ObriVik_el {
	private Collection<SxResultRow> resultSet;
	private String[] columnNames;
	private int[] columnTypes;
	private boolean ebeneCol;
	private boolean lvCol;

	public ObriVik_el(Collection<SxResultRow> resultSet, String[] columnNames, int[] columnTypes, boolean ebeneCol, boolean lvCol) {
		this.resultSet = resultSet;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.ebeneCol = ebeneCol;
		this.lvCol = lvCol;
	}

	public Collection<SxResultRow> getResultSet() {
		return resultSet;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

	/**
	 * The count comes from the names array, so the names and types arrays are expected to have the
	 * same length.
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	public boolean hasEbeneCol() {
		return ebeneCol;
	}

	public boolean hasLvCol() {
		return lvCol;
	}
}
