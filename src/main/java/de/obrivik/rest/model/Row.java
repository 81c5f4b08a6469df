package de.obrivik.rest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One result row: cells keyed by column field. rowKey joins the values of the row's dimension
 * attributes; aggregated is the aggregation level, -1 marks the grand total row.
 */
public class Row {
	public Map<String, Object> cells = new HashMap<>();
	public String rowKey = "";
	public int aggregated;
	public boolean readOnly;

	public Row() {
	}

	public Row(Map<String, Object> cells) {
		this.cells = cells;
	}

	public Row(Map<String, Object> cells, boolean readOnly) {
		this.cells = cells;
		this.readOnly = readOnly;
	}
}
