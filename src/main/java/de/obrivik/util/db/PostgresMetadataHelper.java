/*
 * Builds descriptions of the tables in one PostgreSQL schema from JDBC metadata and the system
 * catalogs. For each table that matches the filter, it looks up the table comment and counts the
 * rows with a separate query. It can also collect each column's metadata and comment. Every query
 * runs on the one connection given to the constructor, which this helper neither opens nor closes.
 */
package de.obrivik.util.db;

import de.obrivik.rest.model.TableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PostgresMetadataHelper {
    private final Connection connection;

    public PostgresMetadataHelper(Connection connection) {
        this.connection = connection;
    }

    public List<TableInfo> getTablesWithComments(String schema, boolean withColumns) throws SQLException {
        // In the JDBC pattern syntax, "%" matches every table name.
        return getTablesWithComments(schema, "%", withColumns);
    }

    public List<TableInfo> getTablesWithComments(String schema, String tableFilter, boolean withColumns)
            throws SQLException {
        List<TableInfo> tables = new ArrayList<>();
        DatabaseMetaData meta = connection.getMetaData();
        // Only objects of type TABLE are returned, so views are skipped. Schema and tableFilter
        // are both patterns, so "_" or "%" in them act as wildcards.
        try (ResultSet tableRs = meta.getTables(null, schema, tableFilter, new String[]{"TABLE"})) {

            while (tableRs.next()) {
                String tableName = tableRs.getString("TABLE_NAME");
                String comment = getTableComment(schema, tableName);

                int rowCount = 0;
                // Names cannot be bound as statement parameters, so they are quoted into the SQL
                // text instead. Quoting keeps mixed-case names exact.
                try (Statement st = connection.createStatement();
                     ResultSet rs = st.executeQuery(String.format("SELECT COUNT(*) FROM %s.%s",
                             quoteIdentifier(schema), quoteIdentifier(tableName)))) {
                    rs.next();
                    rowCount = rs.getInt(1);
                }

                TableInfo info = new TableInfo(tableName, schema, comment, rowCount);

                if (withColumns) {
                    try (ResultSet colRs = meta.getColumns(null, schema, tableName, "%")) {

                        List<TableInfo.ColumnInfo> columns = new ArrayList<>();
                        while (colRs.next()) {
                            TableInfo.ColumnInfo col = new TableInfo.ColumnInfo();
                            col.name = colRs.getString("COLUMN_NAME");
                            col.typeName = colRs.getString("TYPE_NAME");
                            col.size = colRs.getInt("COLUMN_SIZE");
                            // Columns that the driver reports as columnNullableUnknown are treated
                            // as not nullable.
                            col.nullable = colRs.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
                            col.defaultValue = colRs.getString("COLUMN_DEF");
                            // This issues one extra query per column on top of the metadata call.
                            col.comment = getColumnComment(schema, tableName, col.name);
                            columns.add(col);
                        }
                        info.setColumns(columns);
                    }
                }

                tables.add(info);
            }

        }
        return tables;
    }

    // Quotes an identifier for use in SQL, doubling embedded double quotes
    private static String quoteIdentifier(String identifier) {
        // For example, a"b becomes "a""b", wrapped in outer quotes.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String getTableComment(String schema, String table) throws SQLException {
        String sql = """
                SELECT d.description
                FROM pg_class c
                JOIN pg_namespace n ON n.oid = c.relnamespace
                LEFT JOIN pg_description d ON d.objoid = c.oid AND d.objsubid = 0
                WHERE c.relname = ? AND n.nspname = ?
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, table);
            stmt.setString(2, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                // A table without a comment still yields one row with a null description because
                // of the LEFT JOIN. So null means either no comment or no matching table.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private String getColumnComment(String schema, String table, String column) throws SQLException {
        String sql = """
                SELECT d.description
                FROM pg_class c
                JOIN pg_namespace n ON n.oid = c.relnamespace
                JOIN pg_attribute a ON a.attrelid = c.oid
                LEFT JOIN pg_description d ON d.objoid = a.attrelid AND d.objsubid = a.attnum
                WHERE c.relname = ? AND n.nspname = ? AND a.attname = ?
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, table);
            stmt.setString(2, schema);
            stmt.setString(3, column);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
