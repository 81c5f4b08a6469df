/*
 * Exports a configured group of database tables into one XML document. For each table config in
 * turn, it builds an optional IN filter, reads column and primary-key metadata through JDBC
 * DatabaseMetaData, then runs a SELECT and writes every row as elements. The File overload opens a
 * stream and delegates to the OutputStream overload. That overload builds the whole JDOM document
 * with buildExportDocument and then pretty-prints it as UTF-8. A single connection from the
 * DataSource serves every table of a group and is closed once the document is built.
 */
package de.obrivik.spring.service.export;

import de.obrivik.db.export.ExportGroup;
import de.obrivik.db.export.ExportTableConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring builds this bean with the no-arg constructor and injects the DataSource into the field;
 * the second constructor lets callers outside Spring supply it directly. The field must be set
 * before any export, or getConnection fails with a NullPointerException.
 */
@Service
public class TableExportService {

    private static final Logger log = LoggerFactory.getLogger(TableExportService.class);

    @Autowired
    private DataSource dataSource;

    public TableExportService() {
    }

    public TableExportService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Exports a table group to an XML file.
     *
     * @param group      the export group configuration
     * @param outputFile the output file
     * @throws Exception on any error
     */
    public void exportGroup(ExportGroup group, File outputFile) throws Exception {
        // FileOutputStream truncates the file before the database is read, so an exception during
        // the build leaves the file empty; the log line is reached only after a successful write
        // and close.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            exportGroup(group, fos);
        }
        log.info("Exported group '{}' to {}", group.getName(), outputFile.getAbsolutePath());
    }

    /**
     * Exports a table group to an OutputStream.
     *
     * @param group the export group configuration
     * @param out   the output stream
     * @throws Exception on any error
     */
    public void exportGroup(ExportGroup group, OutputStream out) throws Exception {
        // The complete document is held in memory before any byte is written, so a failing query
        // writes nothing to the stream.
        Document doc = buildExportDocument(group);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        outputter.output(doc, out);
    }

    /**
     * Builds a JDOM2 Document containing the export data.
     *
     * @param group the export group configuration
     * @return the XML Document
     * @throws SQLException on database errors
     */
    public Document buildExportDocument(ExportGroup group) throws SQLException {
        Document doc = new Document();
        Element root = new Element("database-export");
        root.setAttribute("group", group.getName());
        // ISO_LOCAL_DATE_TIME has no zone offset, and it adds fractional seconds only when they
        // are nonzero.
        root.setAttribute("exportedAt", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        if (group.getSchema() != null) {
            root.setAttribute("schema", group.getSchema());
        }
        doc.setRootElement(root);

        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();

            for (ExportTableConfig tableConfig : group.getTableConfigs()) {
                String tableName = tableConfig.getTableName();
                log.info("Exporting table '{}'", tableName);

                // Determine the WHERE clause for filtering
                String whereClause = null;
                // Example: group column customer_id with source "SELECT id FROM active", and a
                // table source "SELECT oid FROM orders WHERE {filter}", gives "SELECT oid FROM
                // orders WHERE "customer_id" IN (SELECT id FROM active)". That result is then
                // wrapped again as the table column's IN list. Without a group filter, the
                // placeholders stay in the SQL literally.
                if (tableConfig.hasFilterSource()) {
                    // Table-specific filter overrides group filter
                    // {filter} placeholder is replaced with the group filter expression
                    String tableFilterSource = tableConfig.getFilterSource();
                    if (group.hasFilter()) {
                        String groupFilterExpr = quoteIdentifier(group.getFilterColumn())
                                + " IN (" + group.getFilterSource() + ")";
                        // Replacing {filter} first does not touch {filterValues}, because the
                        // character after "{filter" there is "V", not "}".
                        tableFilterSource = tableFilterSource.replace("{filter}", groupFilterExpr);
                        // Also support {filterValues} for just the values
                        tableFilterSource = tableFilterSource.replace("{filterValues}", group.getFilterSource());
                    }
                    String col = tableConfig.getEffectiveFilterColumn(group.getFilterColumn());
                    whereClause = quoteIdentifier(col) + " IN (" + tableFilterSource + ")";
                } else if (group.hasFilter()) {
                    // Reference to group filter
                    String col = tableConfig.getEffectiveFilterColumn(group.getFilterColumn());
                    // With no table source, the group's value source is applied unchanged to the
                    // table's effective column.
                    whereClause = quoteIdentifier(col) + " IN (" + group.getFilterSource() + ")";
                }

                // A null whereClause means the table is exported unfiltered.
                Element tableEl = exportTable(conn, meta, group.getSchema(), tableName, tableConfig, whereClause);
                root.addContent(tableEl);
            }
        }

        return doc;
    }

    private Element exportTable(Connection conn, DatabaseMetaData meta, String schema,
                                String tableName, ExportTableConfig tableConfig, String whereClause) throws SQLException {
        Element tableEl = new Element("table");
        tableEl.setAttribute("name", tableName);
        if (schema != null) {
            tableEl.setAttribute("schema", schema);
        }

        // Export structure
        Element structureEl = exportStructure(meta, schema, tableName);
        tableEl.addContent(structureEl);

        // Export data
        Element dataEl = exportData(conn, schema, tableName, tableConfig, whereClause);
        tableEl.addContent(dataEl);

        return tableEl;
    }

    private Element exportStructure(DatabaseMetaData meta, String schema, String tableName) throws SQLException {
        Element structureEl = new Element("structure");

        // Get primary keys
        Set<String> primaryKeys = new LinkedHashSet<>();
        // A null catalog means the lookup is not narrowed by catalog. getColumns treats the table
        // name as a LIKE pattern, so "_" or "%" in a name can match other tables; "%" as the
        // column pattern matches every column.
        try (ResultSet pkRs = meta.getPrimaryKeys(null, schema, tableName)) {
            while (pkRs.next()) {
                primaryKeys.add(pkRs.getString("COLUMN_NAME"));
            }
        }

        // Get columns
        try (ResultSet colRs = meta.getColumns(null, schema, tableName, "%")) {
            while (colRs.next()) {
                Element colEl = new Element("column");
                String colName = colRs.getString("COLUMN_NAME");

                colEl.setAttribute("name", colName);
                colEl.setAttribute("type", colRs.getString("TYPE_NAME"));
                // This is the numeric java.sql.Types code, written as a decimal string.
                colEl.setAttribute("jdbcType", String.valueOf(colRs.getInt("DATA_TYPE")));

                // getInt returns 0 for SQL NULL, so size and decimalDigits are omitted both when
                // they are absent and when they are zero.
                int size = colRs.getInt("COLUMN_SIZE");
                if (size > 0) {
                    colEl.setAttribute("size", String.valueOf(size));
                }

                int decimalDigits = colRs.getInt("DECIMAL_DIGITS");
                if (decimalDigits > 0) {
                    colEl.setAttribute("decimalDigits", String.valueOf(decimalDigits));
                }

                // Both columnNoNulls and columnNullableUnknown map to "false".
                boolean nullable = colRs.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
                colEl.setAttribute("nullable", String.valueOf(nullable));

                // The match is an exact, case-sensitive string comparison against the names from
                // getPrimaryKeys.
                if (primaryKeys.contains(colName)) {
                    colEl.setAttribute("primaryKey", "true");
                }

                String defaultVal = colRs.getString("COLUMN_DEF");
                if (defaultVal != null) {
                    colEl.setAttribute("default", defaultVal);
                }

                structureEl.addContent(colEl);
            }
        }

        return structureEl;
    }

    private Element exportData(Connection conn, String schema, String tableName,
                               ExportTableConfig tableConfig, String whereClause) throws SQLException {
        Element dataEl = new Element("data");

        String sql = buildSelectSql(schema, tableName, tableConfig, whereClause);
        int rowCount = 0;

        try (Statement stmt = conn.createStatement()) {
            // The fetch size is only a driver hint for rows per round trip; every row still
            // accumulates in the in-memory DOM.
            stmt.setFetchSize(1000);
            try (ResultSet rs = stmt.executeQuery(sql)) {
                ResultSetMetaData rsMeta = rs.getMetaData();
                int colCount = rsMeta.getColumnCount();

                while (rs.next()) {
                    Element rowEl = new Element("row");
                    for (int i = 1; i <= colCount; i++) {
                        Element colEl = new Element("col");
                        colEl.setAttribute("name", rsMeta.getColumnName(i));

                        Object value = rs.getObject(i);
                        // A SQL NULL becomes an empty element with nil="true", which keeps it
                        // distinct from an empty string, whose element has no attribute.
                        if (value == null) {
                            colEl.setAttribute("nil", "true");
                        } else if (value instanceof byte[]) {
                            // Binary data: Base64 encode
                            String encoded = Base64.getEncoder().encodeToString((byte[]) value);
                            colEl.setText(encoded);
                            colEl.setAttribute("encoding", "base64");
                        } else {
                            // The text depends on the Java class the driver returns, for example a
                            // Timestamp's toString format.
                            String text = value.toString();
                            // The pretty format trims text, except in an element marked
                            // xml:space="preserve".
                            if (!text.equals(text.strip())) {
                                // Example: " a" or "a\n" differs from its stripped form, so it
                                // gets xml:space="preserve" and keeps its whitespace through
                                // pretty printing.
                                colEl.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
                            }
                            // Check if CDATA is needed (special characters); a CDATA section
                            // cannot hold "]]>", so such text is escaped instead.
                            if (needsCdata(text) && !text.contains("]]>")) {
                                colEl.addContent(new CDATA(text));
                            } else {
                                colEl.setText(text);
                            }
                        }
                        rowEl.addContent(colEl);
                    }
                    dataEl.addContent(rowEl);
                    rowCount++;
                }
            }
        }

        // The count is set after the loop, so it equals the number of row elements added.
        dataEl.setAttribute("rowCount", String.valueOf(rowCount));
        return dataEl;
    }

    /**
     * Example: columns [id, name], schema app, table orders and order "id DESC" give: SELECT "id",
     * "name" FROM "app"."orders" WHERE ... ORDER BY id DESC. The ORDER BY text is appended
     * unquoted, as configured.
     */
    private String buildSelectSql(String schema, String tableName, ExportTableConfig tableConfig, String whereClause) {
        StringBuilder sql = new StringBuilder("SELECT ");

        // Columns
        if (tableConfig.hasColumns()) {
            boolean first = true;
            for (String col : tableConfig.getColumns()) {
                // A separator is added before every column except the first.
                if (!first) sql.append(", ");
                sql.append(quoteIdentifier(col));
                first = false;
            }
        } else {
            // With "*", the row elements follow the column order the database returns.
            sql.append("*");
        }

        // FROM
        sql.append(" FROM ");
        if (schema != null) {
            sql.append(quoteIdentifier(schema)).append(".");
        }
        sql.append(quoteIdentifier(tableName));

        // WHERE
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause);
        }

        // ORDER BY
        if (tableConfig.hasOrderBy()) {
            sql.append(" ORDER BY ").append(tableConfig.getOrderBy());
        }

        return sql.toString();
    }

    private boolean needsCdata(String text) {
        // Use CDATA for text containing special XML characters
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any of these five characters triggers CDATA, including the two quote characters,
            // which element text would not otherwise escape.
            if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'') {
                return true;
            }
        }
        return false;
    }

    private String quoteIdentifier(String identifier) {
        // Embedded quotes are doubled, so my"col becomes "my""col". Quoting also makes the name
        // case-sensitive on databases that follow the SQL standard.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
