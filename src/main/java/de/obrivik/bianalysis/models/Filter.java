/*
 * A filter that selects values of one dimension attribute, read from JSON through the no-arg
 * constructor. The two setters copy in the column, the table, the join column and the table alias,
 * which the query needs. The filter values can be rendered either as plain text or as a list of
 * escaped SQL literals. The copy constructor duplicates a filter so that its value list can be
 * changed independently of the original.
 */
package de.obrivik.bianalysis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.ReportMetadata;
import de.obrivik.bianalysis.metadata.Identifier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.postgresql.core.Utils;

public class Filter {
    
    public Identifier dimensionAttributeId;
    public List<String> filterValues;
    
    public String columnname;  
    public String tablename;
    public String joincolumn;
    
    public String dimensionTableAlias;
    
    public Filter() {
        //explicitly provide empty constructor (needed for Jackson)
    }
    
    public Filter(List<String> values, Identifier dimAttrId) {
        this.filterValues = values;
        this.dimensionAttributeId = dimAttrId;
    }
    
    public Filter(Filter filter) {
        // The values go into a new ArrayList, so editing the copy's list leaves the source
        // untouched. A source with null filterValues makes this line throw a NullPointerException.
        this.dimensionAttributeId = new Identifier(filter.dimensionAttributeId);
        this.filterValues = new ArrayList<>(filter.filterValues);
        this.columnname = filter.columnname;
        this.tablename = filter.tablename;
        this.joincolumn = filter.joincolumn;
        this.dimensionTableAlias = filter.dimensionTableAlias;
    }

    public void setDimensionAttribute(DimensionAttribute attr) {
        this.columnname = attr.getColumnname();
    }
    
    public void setDimension(Dimension dim) {
        this.tablename = dim.getTablename();
        this.joincolumn = dim.getJoincolumn();
        if (dim.getAlias() != null) {
            this.dimensionTableAlias = dim.getAlias();
        } else {
            // Applies the same _id/_lid stripping as
            // DimensionAttribute.generateDimensionTableAlias, but a null join column throws here
            // instead of giving null.
            this.dimensionTableAlias  = joincolumn.replaceFirst("_(id|lid)$", "");
        }
    }
    
    public DimensionAttribute getDimAttribute(ReportMetadata reportMetadata) {
        return reportMetadata.getDimAttrById(this.dimensionAttributeId);
    }

    @Override
    public String toString() {
        return String.valueOf(dimensionAttributeId);
    }

    public static Filter findFilterById(List<Filter> filters, Identifier id) {
        // Returns the first match or null. A filter whose dimensionAttributeId is null throws a
        // NullPointerException during the search.
        return filters.stream().filter(f -> f.dimensionAttributeId.equals(id)).findFirst().orElse(null);
    }
    
    @JsonIgnore
    public String getValuesAsString() {
        if (filterValues == null || filterValues.isEmpty())
            return null;
        // Values are joined without quoting or escaping, so [a, b] gives "a, b".
        return String.join(", ", filterValues);
    }
    
    @JsonIgnore
    public String getValues() {
    	// each value is escaped and quoted; only the delimiter (comma) and space are added unescaped
    	if (filterValues == null || filterValues.isEmpty())
    		return null;
    	StringJoiner joiner = new StringJoiner(", ");
    	for(String value : filterValues) {
    		String escaped;
    		try {
    			// Single quotes are doubled, e.g. O'Brien becomes 'O''Brien'. Backslashes stay as
    			// they are, as the server reads them with standard_conforming_strings on.
    			escaped = Utils.escapeLiteral(null, value, true).toString();
    		} catch (SQLException e) {
    			// Escaping fails with an SQLException on input the server cannot take, such as a
    			// NUL character; that exception is rethrown unchecked so callers need no throws
    			// clause.
    			throw new IllegalArgumentException("Cannot create SQL list: invalid filter value", e);
    		}
    		// Every escaped value is wrapped in single quotes, so ["x","y"] yields 'x', 'y'.
    		joiner.add("'" + escaped + "'");
    	}
    	return joiner.toString();
    }

}
