package de.obrivik.db.export;

import java.util.Collections;
import java.util.List;

/**
 * Per-table configuration with optional overrides and column selection.
 *
 * All attributes except tableName are optional. When specified, they override
 * the group-level filter for this specific table only.
 *
 * Example in export-config.xml:
 * <pre>
 * &lt;table&gt;yartikel&lt;/table&gt;
 * &lt;table column="yArtikel_ID" source="SELECT * FROM VALUES (123)"&gt;yartikelfarben&lt;/table&gt;
 * &lt;table columns="ID, yName, yPreis, yAktiv" orderBy="ID"&gt;yartikel&lt;/table&gt;
 * </pre>
 *
 */
public class ExportTableConfig {
    private final String tableName;
    private final String filterColumn;
    private final String filterSource;
    private final List<String> columns;
    private final String orderBy;

    public ExportTableConfig(String tableName, String filterColumn, String filterSource,
                            List<String> columns, String orderBy) {
        this.tableName = tableName;
        this.filterColumn = filterColumn;
        this.filterSource = filterSource;
        // An empty list is stored as null, so hasColumns is false and all columns apply. The list
        // is wrapped, not copied, so changes to the caller's list still show through.
        this.columns = columns != null && !columns.isEmpty() ? Collections.unmodifiableList(columns) : null;
        this.orderBy = orderBy;
    }

    /**
     * Constructor with filter overrides but without column selection or ordering.
     */
    public ExportTableConfig(String tableName, String filterColumn, String filterSource) {
        this(tableName, filterColumn, filterSource, null, null);
    }

    /**
     * Simple constructor with only column override.
     */
    public ExportTableConfig(String tableName, String filterColumn) {
        this(tableName, filterColumn, null, null, null);
    }

    /**
     * Simple constructor with just table name.
     */
    public ExportTableConfig(String tableName) {
        this(tableName, null, null, null, null);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the filter column for this table, or null if the group-level
     * filter column applies.
     */
    public String getFilterColumn() {
        return filterColumn;
    }

    public String getFilterSource() {
        return filterSource;
    }

    /**
     * Returns the effective filter column: this table's column if set,
     * otherwise the group-level column (passed as fallback).
     */
    public String getEffectiveFilterColumn(String groupColumn) {
        // Only the column falls back to the group; the source is not merged here.
        return filterColumn != null ? filterColumn : groupColumn;
    }

    /**
     * Returns true if this table has its own filter source
     * (e.g. to restrict to specific rows).
     */
    public boolean hasFilterSource() {
        // Only null counts as unset; an empty string is still an override.
        return filterSource != null;
    }

    /**
     * Returns the column include list, or null for all columns.
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * Returns true if a column include list is configured.
     */
    public boolean hasColumns() {
        return columns != null;
    }

    /**
     * Returns the ORDER BY clause, or null if not set.
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Returns true if an ORDER BY clause is configured.
     */
    public boolean hasOrderBy() {
        // orderBy is kept as given, so an empty string still counts as set.
        return orderBy != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName);
        // Without extras the result is just the name, e.g. "yartikel"; otherwise e.g. "yartikel
        // (column=ID, orderBy=ID)".
        boolean hasExtra = filterColumn != null || filterSource != null
                || columns != null || orderBy != null;
        if (hasExtra) {
            sb.append(" (");
            boolean first = true;
            if (filterColumn != null) { sb.append("column=").append(filterColumn); first = false; }
            if (filterSource != null) { if (!first) sb.append(", "); sb.append("source=").append(filterSource); first = false; }
            if (columns != null) { if (!first) sb.append(", "); sb.append("columns=").append(columns); first = false; }
            if (orderBy != null) { if (!first) sb.append(", "); sb.append("orderBy=").append(orderBy); }
            sb.append(")");
        }
        return sb.toString();
    }
}
