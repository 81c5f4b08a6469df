/*
 * Builds the text of SQL INSERT statements from column names paired with ready-made SQL literals.
 * Each with-method turns a Java value into literal text and stores it in an insertion-ordered map.
 * build joins the map into one statement for the schema and table from forTable, and can add an ON
 * CONFLICT clause. It then appends the statements of any child builders, so one call yields a
 * batch of statements separated by newlines.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.bianalysis.models.CriteriaGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;

public class UpsertStringBuilder {

    /**
     * Maps a column name to the literal text written for it. LinkedHashMap keeps insertion order,
     * so column names and values stay paired in build. Re-putting an existing key keeps its old
     * slot unless it is removed first.
     */
    LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    private final ObjectMapper objectMapper = new ObjectMapper();

    private String schema;
    private String tablename;

    /**
     * Child builders whose statements are appended, in insertion order, after this builder's own
     * statement.
     */
    private List<UpsertStringBuilder> builders = new ArrayList<>();

    public void addUpsertStringBuilder(UpsertStringBuilder builder) {
        builders.add(builder);
    }

    /**
     * Must be called before build; otherwise String.format writes the text null for the schema and
     * table.
     */
    public UpsertStringBuilder forTable(String schema, String tablename){
        this.tablename = tablename;
        this.schema = schema;
        return this;
    }


    /**
     * Serializes the groups with Jackson, doubles each single quote and casts the result to jsonb,
     * so JSON text containing it's becomes it''s inside the quotes. A serialization failure
     * becomes an IllegalArgumentException.
     */
    public UpsertStringBuilder withCriteriaGroup(String colName, List<CriteriaGroup> groups) {
        // Missing or empty groups are written as an unquoted SQL NULL
        if (groups == null || groups.isEmpty()) {
            // Removing first moves the column to the end of the column order.
            columns.remove(colName);
            columns.put(colName, "NULL");
            return this;
        }

        try {
            String json = objectMapper.writeValueAsString(groups);
            columns.put(colName, "'" + json.replace("'", "''") + "'::jsonb");
            return this;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to serialize CriteriaGroup list to JSON", e);
        }
    }


    /**
     * A null value gives an unquoted SQL null. Any other value is quoted with inner quotes
     * doubled, so O'Brien becomes 'O''Brien'. An existing column is removed first, so it moves to
     * the end of the column order.
     */
    public UpsertStringBuilder withStringCol(String colName, String value) {
        String actualVal;
        if (value == null) actualVal = "null";
        else actualVal = "'" + value.replace("'", "''") + "'";
        if(columns.containsKey(colName)) columns.remove(colName);
        columns.put(colName, actualVal);

        return this;
    }

    /**
     * Uses toString; a null value is written as the quoted text 'unknown', not as SQL null.
     */
    public UpsertStringBuilder withStringCol(String colName, Object value) {
        if(value != null)return this.withStringCol(colName, value.toString());
        else return this.withStringCol(colName, "unknown");
    }

    /**
     * A null default here ends in the String overload and gives SQL null.
     */
    public UpsertStringBuilder withStringCol(String colName, String value, String defaultVal) {
        if(value != null)return this.withStringCol(colName, value);
        else return this.withStringCol(colName, defaultVal);
    }


    /**
     * Both calls resolve to the Object overload, so when value and default are both null the
     * column becomes 'unknown'.
     */
    public UpsertStringBuilder withStringCol(String colName, Object value, Object defaultVal) {
        if(value != null)return this.withStringCol(colName, value);
        else return this.withStringCol(colName, defaultVal);
    }


    /**
     * A null Integer becomes the text null through String.valueOf, which reads as SQL NULL. There
     * is no remove, so an existing column keeps its place in the order.
     */
    public UpsertStringBuilder withIntCol(String colName, Integer value) {
        columns.put(colName, String.valueOf(value));
        return this;
    }

    public UpsertStringBuilder withIdCol(String colName, Identifier id) {
        // The composed id text is quoted like any string. A null id goes through the String
        // overload and gives SQL null.
        if(id != null) return this.withStringCol(colName, id.composedId);
        else return this.withStringCol(colName, (String)null);
    }

    public String build(boolean hasOnConflictConstruct) {
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        StringJoiner onConflict = new StringJoiner(", ");

        // Adds each column and its value in the same iteration, which keeps the two lists aligned.
        for (String column: columns.keySet()) {
            cols.add(column);
            onConflict.add(String.format("%s = EXCLUDED.%s", column, column));
            values.add(columns.get(column));
        }

        String result = "INSERT INTO %s.%s(%s) VALUES(%s)";
        result = String.format(result, schema, tablename, cols, values);
        // Example: columns a='x' and b=1 on metadata.t give INSERT INTO metadata.t(a, b)
        // VALUES('x', 1) ON CONFLICT(id) DO NOTHING; followed by a newline.
        if(hasOnConflictConstruct) result += " ON CONFLICT(id) DO NOTHING";
        result += ";\n";

        if(builders.size() > 0) {
            for(UpsertStringBuilder upsertStringBuilder : builders) {
                // Children are built with the same flag and recurse depth-first, so grandchildren
                // follow their parent's statement.
                result += upsertStringBuilder.build(hasOnConflictConstruct);
            }
        }

        return result;
    }
}
