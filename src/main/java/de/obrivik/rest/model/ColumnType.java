/*
 * Maps numeric column type codes to column kinds, with name prefixes able to select the detail and
 * edit kinds instead. Each kind can carry a formatter that is applied to cell values. The static
 * TYPES table is filled once from all constants at class load. getColumnTypes resolves a whole
 * result set's codes and names position by position.
 */
package de.obrivik.rest.model;

import de.obrivik.rest.model.format.CustomDateFormat;
import de.obrivik.rest.model.format.CustomFormat;
import de.obrivik.rest.model.format.DetailFormat;
import de.obrivik.rest.model.format.EditFormat;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public enum ColumnType {
	DecimalColumn(3), IntegerColumn(4), BooleanColumn(7), DateColumn(6, new CustomDateFormat("dd.MM.yyyy")),
	TimestampColumn(8, new CustomDateFormat("dd.MM.yyyy HH:mm:ss.SSSSSX")), TimeColumn(9, new CustomDateFormat("HH:mm:ss")),	
	StringColumn(1),
	MinuteAndSecondColumn(16),
	DetailColumn(10, new DetailFormat()), EditColumn(11, new EditFormat()),
	DocumentationColumn(12), SortOrderColumn(13),
	HierarchyLevelColumn(14), BooleanColumnBiAnalysis(15);
	
	private static Logger logger = Logger.getLogger(ColumnType.class);
	
	private int value;
	private CustomFormat format;
		
	// maps the numeric type value to its column type
	private static final Map<Integer, ColumnType> TYPES = new HashMap<>();
	static {
		for(ColumnType type : values()) {
			TYPES.put(type.getValue(), type);
		}
	}
	
	// Constructor
	ColumnType(int cval) {
		value = cval;
	}
	
	ColumnType(int cval, CustomFormat cformat) {
		value = cval;
		format = cformat;
	}
	
	public int getValue(){
		return value;
	}
	
	/**
	 * Null values, and values of types without a formatter, pass through unchanged. If the
	 * formatter rejects a value with IllegalArgumentException, the failure is logged at info level
	 * and the raw value is returned.
	 */
	public Object formatValue(Object val) {

		Object result = val;
		if (val == null) return result;

		if (format != null) {
			try {
				result = format.format(val);
			} catch(IllegalArgumentException e) {
				logger.info("Couldn't format value " + val + " as " + format, e);
			}
		}

		return result;
	}
	
	/**
	 * Expects columnNames to be at least as long as values, since both arrays are read at each
	 * index.
	 */
	public static ColumnType[] getColumnTypes(int values[], String[] columnNames) {					
		ColumnType[] result = new ColumnType[values.length];
		
		for(int i = 0; i < values.length; i++){	
			result[i] = getColumnType(values[i], columnNames[i]);
		}
		
		return result;
	}


	/**
	 * Name prefixes win over the numeric code, so a column named nextpage_x with code 1 becomes
	 * DetailColumn, not StringColumn. A code absent from TYPES yields null.
	 */
	private static ColumnType getColumnType(int value, String name) {
		if(isDetailColumn(name)) return DetailColumn;
		if(isEditColumn(name)) return EditColumn;
		return TYPES.get(value);
	}

	private enum DetailType {
		nexttable("nexttable"),
		nextwindowtable("nextwindowtable"),
		nextpage("nextpage"),
		nextmask("nextmask");
		
		public String value;
		
		DetailType(String value) {
			this.value = value;
		}
	}

	private static boolean isDetailColumn(String name) {
		if (name.startsWith(DetailType.nexttable.value)
		|| name.startsWith(DetailType.nextwindowtable.value)
		|| name.startsWith(DetailType.nextpage.value)
		|| name.startsWith(DetailType.nextmask.value)
		) {
			return true;
		}
		return false;
	}
		
	private enum EditType {
		nextedit("nextedit");
		
		public String value;
		
		EditType(String value) {
			this.value = value;
		}
	}

	private static boolean isEditColumn(String name) {
		return name.startsWith(EditType.nextedit.value);
	}

}
