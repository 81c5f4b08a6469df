/*
 * Assembles a table result for the REST layer from columns, rows, a legend, a table kind and
 * nested sub-results. Columns are built from an element's column names and types together with
 * mask captions. Rows are then added from the element's result set, with each cell formatted by
 * the type of the column at the same position. Rows can also be added from name-keyed maps, which
 * find their column by field. The remaining methods set or replace parts wholesale.
 */
package de.obrivik.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.models.Info;
import de.obrivik.common.Maske;
import de.obrivik.common.ObriVik_el;
import de.obrivik.common.SxResultRow;
import de.obrivik.common.SxUser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Result {

	public ResultType resultType;
	public Info info = new Info(); // additional information on result set (BiAnalysis)
	
	public Legend legend = new Legend();

	public List<Column> columns = new ArrayList<>();

	public List<Row> rows = new ArrayList<>();
	
	public List<String> headerOrder = new ArrayList<>();
	
	public List<Result> subResults = new ArrayList<>();
	
	
	
	@JsonIgnore
	public Row getTotalRow() {
		// Finds a row whose aggregated flag is -1; Optional.get throws NoSuchElementException when
		// no such row exists. JsonIgnore keeps this getter out of serialization.
		return rows.stream().filter(r -> r.aggregated == -1).findAny().get();
	}
	
	public void addRows(ObriVik_el sxel) {
		
		Iterator<SxResultRow> it = sxel.getResultSet().iterator();	
		while( it.hasNext() ) {
			SxResultRow sxrw = it.next();						
			addRow(sxel, sxrw);	
		
		}
	}
	
	/**
	 * Reads each column type by position, so columns must already hold one entry per result column
	 * in the same order, as addColumns(sxel, maske) builds them. Cells go into a TreeMap keyed and
	 * ordered by column name.
	 */
	private void addRow(ObriVik_el sxel,SxResultRow sxrw) {
		
		Map<String, Object> cells = new TreeMap<String, Object>();

		String[] columnNames = sxel.getColumnNames();
		for(int i = 0; i < sxrw.size(); i++){	
			
			ColumnType type = columns.get(i).type;
			Object value = type.formatValue(sxrw.get(i));
			
			String colName = columnNames[i];	
		
			cells.put(colName, value);		
		}
		rows.add(new Row(cells));
	}

	
	/**
	 * Formats the caller's map in place, replacing each value with its form as formatted by the
	 * column whose field equals the key, then stores that same map in the new row.
	 */
	public void addRow(Map<String, Object> cells, boolean readOnly) {
		cells.forEach((key, value) -> {
			Column column = columns.stream()
			.filter(col -> key.equals(col.field))
			.findFirst().orElse(null);
			cells.put(key, column.type.formatValue(value));
		});
		
		rows.add(new Row(cells, readOnly));
	}
	
	public void addColumns(List<Column> cols ) {	
		columns=cols;	
	}
	

	public void addColumns(ObriVik_el sxel, Maske maske) {	
		
		String[] columnNames = sxel.getColumnNames();
		ColumnType[] columnTypes = ColumnType.getColumnTypes(sxel.getColumnTypes(), columnNames);
		
		List<String> columnCaptions = getColumnCaptions(maske);
		
		// When the mask yields fewer captions than there are columns, the remaining columns use
		// their name: with two captions and three columns, the third header is its column name.
		for(int i = 0; i < sxel.getColumnCount(); i++){				
			String caption = columnCaptions.size() > i ? columnCaptions.get(i) : columnNames[i];
			columns.add(new Column(columnNames[i], caption, columnTypes[i]));						
		}	
	}
	
	private static List<String> getColumnCaptions(Maske maske) {
		String obrivikNewLineRegEx = "(\\s*\\r\\s*)";
		List<String> result = maske.getHeaderCaptionList(maske.getMandantenId(), true);
		result = result.stream().map( caption  -> caption.replaceAll(obrivikNewLineRegEx, "\n") ).collect(Collectors.toList());
		
		return result;
	}
	
	public static List<List<Row>> getRowsFromReports(List<Result> reports) {
		return reports.stream().map(r -> r.rows).collect(Collectors.toList());
	}
	
	public void determineTableType(ObriVik_el sxel) {
		if (sxel != null && (sxel.hasEbeneCol() || sxel.hasLvCol())) {
			resultType = ResultType.DrilldownTableObriVikStyle;
		} else {
			resultType = ResultType.FlatTable;
		}
	}
		
	
	
	public void addLegend(Maske maske, SxUser user) throws ParseException {
		
		legend=maske.getSplitLegend(user.getName());
		
	}
	
	public void withStandartParam(String label, String value) {
		
		legend.standardParams.add(new Item(label, value));
		
	}
	
	public void addStandartParam(Item item) {
		
		legend.standardParams.add(item);
		
	}
	
	public void setColumns(List<Column> columns ) {	
		
		this.columns=columns;
		
	}
	
	public void setRows(List<Row> rows ) {	
		
		this.rows=rows;
		
	}
	
	public void setSubResults(List<Result> reportResults) {
		subResults = reportResults;
	}
		
	public void setResultType(ResultType type) {
		this.resultType=type;
	}
}
