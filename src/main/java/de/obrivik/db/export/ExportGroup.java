package de.obrivik.db.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of related tables to export together.
 *
 * Optional filter: restricts which rows are exported based on a filter column
 * and a SQL subquery providing valid values.
 *
 * Example in export-config.xml:
 * <pre>
 * &lt;group name="Artikel"&gt;
 *   &lt;filter column="yKat_id" source="SELECT * FROM VALUES (232481409),(232481422)"/&gt;
 *   &lt;table&gt;yartikel&lt;/table&gt;
 *   &lt;table column="yMenue_ID" source="SELECT * FROM VALUES (123)"&gt;yartikelfarben&lt;/table&gt;
 * &lt;/group&gt;
 * </pre>
 *
 */
public class ExportGroup
{
    private final String name;
    private final String schema;
    private final List<ExportTableConfig> tableConfigs;
    private final String filterColumn;
    private final String filterSource;

    /**
     * Constructor with per-table config and group-level filter.
     *
     * @param name group name
     * @param schema optional schema name
     * @param tableConfigs table configurations with optional per-table filter/columns
     * @param filterColumn default filter column (optional)
     * @param filterSource default SQL subquery for filter values (optional)
     */
    public ExportGroup(String name, String schema, List<ExportTableConfig> tableConfigs,
                       String filterColumn, String filterSource)
    {
        this.name = name;
        this.schema = schema;
        // Copies the list, so later changes to the caller's list don't reach the group.
        this.tableConfigs = Collections.unmodifiableList(new ArrayList<>(tableConfigs));
        this.filterColumn = filterColumn;
        this.filterSource = filterSource;
    }

    /**
     * Constructor with a list of filter values that is turned into a VALUES clause.
     *
     * @param name group name
     * @param schema optional schema name
     * @param tableConfigs table configurations
     * @param filterColumn default filter column (optional)
     * @param filterValues filter values
     */
    public ExportGroup(String name, String schema, List<ExportTableConfig> tableConfigs,
                       String filterColumn, List<Object> filterValues)
    {
        this.name = name;
        this.schema = schema;
        this.tableConfigs = Collections.unmodifiableList(new ArrayList<>(tableConfigs));
        this.filterColumn = filterColumn;
        // Null or empty values leave filterSource null, so hasFilter is false even when a column
        // is given.
        this.filterSource = buildValuesClause(filterValues);
    }

    /**
     * Convenience constructor without filter, using String shorthand for table configs.
     *
     * @param name group name
     * @param schema optional schema name
     * @param tables table names (no per-table overrides)
     */
    public ExportGroup(String name, String schema, List<String> tables)
    {
        this.name = name;
        this.schema = schema;
        List<ExportTableConfig> configs = new ArrayList<>();
        // Each name becomes a config without overrides, and the group gets no filter.
        for (String t : tables) {
            configs.add(new ExportTableConfig(t));
        }
        this.tableConfigs = Collections.unmodifiableList(configs);
        this.filterColumn = null;
        this.filterSource = null;
    }

    /**
     * Builds a VALUES clause from a list of filter values.
     * Converts e.g. [232481409, 232481422] to "VALUES (232481409),(232481422)".
     * Non-numeric values are quoted automatically based on Java type.
     */
    private static String buildValuesClause(List<Object> filterValues)
    {
        // Returning null here rather than "VALUES " keeps an empty list from producing a filter
        // with no rows.
        if (filterValues == null || filterValues.isEmpty())
        {
            return null;
        }
        StringBuilder sb = new StringBuilder("VALUES ");
        for (int i = 0; i < filterValues.size(); i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            Object val = filterValues.get(i);
            // Number values go in unquoted via toString; anything else is quoted with single
            // quotes doubled. A null element throws NullPointerException.
            if (val instanceof Number)
            {
                sb.append("(").append(val).append(")");
            }
            else
            {
                sb.append("('").append(val.toString().replace("'", "''")).append("')");
            }
        }
        return sb.toString();
    }

    public String getName()
    {
        return name;
    }

    public String getSchema()
    {
        return schema;
    }

    /**
     * Returns the table names in this group (without per-table overrides).
     *
     * @return list of table names (same size as getTableConfigs)
     */
    public List<String> getTables()
    {
        // Builds a new list on each call; its order matches getTableConfigs.
        List<String> names = new ArrayList<>();
        for (ExportTableConfig tc : tableConfigs)
        {
            names.add(tc.getTableName());
        }
        return names;
    }

    /**
     * Returns the table configurations.
     *
     * @return unmodifiable list of table configs with per-table overrides
     */
    public List<ExportTableConfig> getTableConfigs()
    {
        return tableConfigs;
    }

    public String getFilterColumn()
    {
        return filterColumn;
    }

    /**
     * Returns the SQL subquery for filter values.
     * E.g. "SELECT * FROM VALUES (232481409),(232481422)"
     */
    public String getFilterSource()
    {
        return filterSource;
    }

    /**
     * Returns true if this group has a filter configured.
     */
    public boolean hasFilter()
    {
        // Both parts are needed: a column without a source, or a source without a column, means no
        // filter.
        return filterColumn != null && filterSource != null;
    }

    @Override
    public String toString()
    {
        return "ExportGroup{name='" + name + "', schema='" + schema + "', tables=" + tableConfigs
            + (hasFilter() ? ", filter=" + filterColumn : "") + "}";
    }
}
