/*
 * Describes one table column for the REST model: its field key, header, value type, optional
 * aggregation and option items, plus flags for grouping, visibility and totals. Constructors fill
 * subsets of these fields, and the setters adjust flags or items afterwards.
 */
package de.obrivik.rest.model;

import java.util.ArrayList;
import java.util.List;

public class Column {
	public String field;  
	public String header;
	public ColumnType type;
	public String aggregation;
	public boolean groupable = false;  
	public List<Item> items = new ArrayList<>();

	public boolean visibleInSimplifiedTable = true;
	public boolean hidden = false;
	public boolean isTotalColumn = false;
	
	public String refColumnField; //select column takes header from the list of options of the refColumn
	
	// Constructor
	public Column ( String cf, String ch, ColumnType ctype) {
		field=cf;
		header = ch;
		type = ctype;
	}


	// Constructor
	public Column ( String cf, String ch) {
		// The type stays null here, and every flag keeps its field default.
		field=cf;
		header = ch;
	}
	
	// Constructor
		public Column ( String cf, String ch, ColumnType ctype, boolean cgroupable) {
			field=cf;
			header = ch;
			type = ctype;
			groupable = cgroupable;
		}
	
	// Constructor
	public Column ( String cf, String ch, ColumnType ctype, boolean cgroupable, String crefColumnField, boolean chidden) {
		field=cf;
		header = ch;
		groupable = cgroupable;
		type = ctype;
		refColumnField = crefColumnField;	
		hidden = chidden;	
	}
	

	// Constructor
	public Column() {}
	
	public void markAsGroupable () {
		groupable = true;
	}
	
	/**
	 * Stores the given list reference rather than copying into it, so later changes to itms show
	 * in this column.
	 */
	public void setItems (List<Item> itms) {
		items = itms;
	}
	
	
	public void setHidden (boolean aHidden) {
		hidden = aHidden;
	}
	
	public void setTotalColumn(boolean aIsTotalColumn) {
		isTotalColumn = aIsTotalColumn;
	}
	
}
