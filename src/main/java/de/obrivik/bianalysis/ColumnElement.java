package de.obrivik.bianalysis;

import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.Measure;

import java.sql.SQLException;

import org.postgresql.core.Utils;

public class ColumnElement {
	public String caption;
	public String header;
	public String dimensionAttributeFilter;
	public Measure measure;
	
	public int columnNumber;
	
	public ColumnElement(String caption, String dimensionAttributeFilter) {
		this.caption = caption;
		this.dimensionAttributeFilter = dimensionAttributeFilter;
	}
	
	public ColumnElement(String caption, String dimensionAttributeFilter, Measure measure, int columnNumber){
		this.caption = caption;
		this.dimensionAttributeFilter = dimensionAttributeFilter;
		this.measure = measure;
		this.columnNumber = columnNumber;
	}

	public ColumnElement(Measure measure, int index) {
		// The caption is built from the measure's composed id and the header from its display
		// caption. The dimension filter stays null, because a measure-only column has no dimension
		// restriction.
		this.caption = "Kennzahl|" + measure.getId().composedId; 
		this.header = "Kennzahl|" + measure.getCaption(); 
		this.measure = measure;
		this.columnNumber = index;
	}
	
	/**
	 * Only caption, filter and measure are copied. Header stays null and columnNumber is 0 until
	 * they are set again. The measure reference is shared, not duplicated.
	 */
	public ColumnElement(ColumnElement columnElement){
		this.caption = columnElement.caption;
		this.dimensionAttributeFilter = columnElement.dimensionAttributeFilter;
		this.measure = columnElement.measure;
	}
	
	public static String buildField(DimensionAttribute attr, String value) {
		String attrId = attr.getAttrConformedId();
//		(if ATTR_CONFORMED_ID is present, use ATTR_CONFORMED_ID, else use STRINGID)
		if (attrId == null) attrId = attr.getStringId();
		
//		(if DIM_CONFORMED_ID is present, use DIM_CONFORMED_ID, else use DIM_ID)
		String dimId = attr.getDimConformedId();
		if (dimId == null) dimId = attr.getDimId();
		
//		(format: "<dimId>: <attrId>|<value>")
		return dimId + ": " + attrId + "|" + value;
	}
	
	public static String buildHeader(DimensionAttribute attr, String attributeValue) {
		return attr.getCaption() + ": " + attr.getCaption() + "|" + attributeValue;
	}
	
	public static String buildFilter(DimensionAttribute attr, String value) {
		// The table alias prefix must match the alias used in the generated FROM clause.
		String column = attr.getDimensionTableAlias() + "." + attr.getColumnname();
	  try {
			// escapeLiteral doubles single quotes, so the value stays inside the quotes; backslashes
			// stay as they are, as the server reads them with standard_conforming_strings on. Its
			// checked SQLException is rethrown unchecked.
			String escaped = Utils.escapeLiteral(null, value, true).toString();
			return column + " = '" + escaped + "'";
		 } catch (SQLException e) {
			throw new IllegalArgumentException("Cannot create filter for column " + column, e);
		 }
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
}
