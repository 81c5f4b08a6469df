/*
 * Turns generated SQL into a Result for the REST layer. buildReport picks the labeled statements
 * and runs the main query through getRowsForReport and buildRowList, which map each result-set row
 * to a Row whose cells are keyed by dimension-attribute ids and column-element captions, while
 * buildColumns produces columns whose fields match those keys. When top dimension attributes
 * exist, a second totals query runs through JdbcTemplate, its rows are merged into the main rows
 * by rowKey, and hidden total columns are appended. Report metadata and column elements are shared
 * instance state and must be set, by constructor or setters, before rows are built, and the data
 * source before buildReport.
 */
package de.obrivik.bianalysis;

import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.InfoItem;
import de.obrivik.bianalysis.models.Measure;
import de.obrivik.rest.model.Column;
import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.Item;
import de.obrivik.rest.model.Result;
import de.obrivik.rest.model.ResultType;
import de.obrivik.rest.model.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Builds a {@code Report} from the passed SQL statement. The query is send to the
 * db and the result set is processed to rows of cells. These rows build the
 * result of the report.
 */

public class ResultBuilder {
    private static final boolean IGNORE_SELF_LOOPS = true;
    private DataSource dataSource;
    private ReportMetadata reportMetadata;
    /**
     * Value columns of the main query; each element's columnNumber selects result column "col" +
     * n, and its caption becomes both the cell key and the column field.
     */
    private List<ColumnElement> columnElements;
    Logger logger = Logger.getLogger(ResultBuilder.class);

    public ResultBuilder() {
    }

    /**
     * Enough for row and column building only; buildReport also needs a data source, which this
     * constructor leaves unset.
     */
    public ResultBuilder(ReportMetadata metadata, List<ColumnElement> columnElements) {
        this.reportMetadata = metadata;
        this.columnElements = columnElements;
    }

    /**
     * Sets only the data source; metadata and column elements must come from the setters before
     * buildReport is called.
     */
    public ResultBuilder(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setReportMetadata(ReportMetadata reportMetadata) {
        this.reportMetadata = reportMetadata;
    }

    public void setColumnElements(List<ColumnElement> columnElements) {
        this.columnElements = columnElements;
    }

    /**
     * Builds the row cells for a single row of the result set.
     *
     */
    private Row buildRowCells(ResultSet rs) {
        Row row = new Row();
        // A TreeMap keeps the cell keys sorted by name.
        Map<String, Object> cells = new TreeMap<>();
        if (reportMetadata.leftDimensionAttributes != null && !reportMetadata.leftDimensionAttributes.isEmpty()) {
            // Starts at the index of the last left attribute and drops by one for each attribute
            // whose value is null, so with three attributes and two nulls it ends at 0; with every
            // value null it reaches -1, which marks the grand-total row.
            int aggregationLvl = reportMetadata.leftDimensionAttributes.size() - 1;
            for (DimensionAttribute dimensionAttribute : reportMetadata.leftDimensionAttributes) {
                try {
                    String key = dimensionAttribute.getDimensionColumnAlias();
                    // Grouping attributes are read by their plain column name instead of the
                    // dimension alias.
                    if (dimensionAttribute.isGrouping())
                        key = dimensionAttribute.getColumnname();
                    Object val = rs.getObject(key);
                    if (val != null) {
                        cells.put(dimensionAttribute.getStringId(), val);
                        // The rowKey concatenates id and value of each non-null attribute in
                        // attribute order; setTotalColumnToRows matches total rows against it, so
                        // getTotalColumnResult must build it the same way.
                        row.rowKey += dimensionAttribute.getStringId() + val;
                    }
                    else {
                        aggregationLvl--;
                    }
                } catch (SQLException e) {
                    // A failed read leaves the attribute out of both the cells and the key without
                    // lowering aggregationLvl; the row is still built.
                    e.printStackTrace();
                }
                if (dimensionAttribute.getSortOrderColumn() != null) {
                    try {
                        // The sort value is read from alias + "_" + sort column, or from the bare
                        // sort column for grouping attributes, and stored under id + "_sorting",
                        // which is the field of the sort column made in buildColumns.
                        String key = dimensionAttribute.getDimensionColumnAlias() + "_"
                                     + dimensionAttribute.getSortOrderColumn();
                        if (dimensionAttribute.isGrouping()) {
                            key = dimensionAttribute.getSortOrderColumn();
                        }
                        String id = dimensionAttribute.getStringId();
                        cells.put(id + "_sorting", rs.getObject(key));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                row.aggregated = aggregationLvl;
                // For the grand-total row, measure totals are read from the last measures.size()
                // query columns: with 5 column elements and 2 measures, colNum starts at 3, so
                // they come from col3 and col4 and are stored under the total prefix plus the
                // measure id.
                if (row.aggregated == -1) {
                    int colNum = columnElements.size() - reportMetadata.measures.size();
                    for (Measure measure : reportMetadata.measures) {
                        cells.put(getTotalCellHeaderPrefix(reportMetadata) + measure.getId().composedId,
                                  rs.getObject("col" + colNum++));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (!columnElements.isEmpty()) {
            for (ColumnElement columnElement : columnElements) {
                try {
                    // The value comes from "col" + columnNumber and is stored under the element's
                    // caption.
                    cells.put(columnElement.caption, rs.getObject("col" + columnElement.columnNumber));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        row.cells = cells;
        return row;
    }

    /**
     * Produces one string column per left dimension attribute, followed by a SortOrderColumn when
     * the attribute has a sort order column, then one value column per column element, typed and
     * aggregated by its measure; every field equals a cell key that buildRowCells writes.
     */
    public static List<Column> buildColumns(ReportMetadata reportMetadata, List<ColumnElement> columnElements) {
        List<Column> columns = new ArrayList<Column>();
        // add col for left dim attributes
        if (reportMetadata.leftDimensionAttributes != null) {
            reportMetadata.leftDimensionAttributes.forEach(dimensionAttribute -> {
                String id = dimensionAttribute.getStringId();
                if (dimensionAttribute.getSortOrderColumn() != null) {
                    String columnId = dimensionAttribute.getStringId();
                    columns.add(new Column(id, dimensionAttribute.getCaption(), ColumnType.StringColumn,
                            true, columnId + "_sorting", false));
                    columns.add(new Column(columnId + "_sorting", dimensionAttribute.getCaption(), ColumnType.SortOrderColumn,
                            false, dimensionAttribute.getStringId(), true));
                }
                else {
                    columns.add(new Column(id, dimensionAttribute.getCaption(), ColumnType.StringColumn,
                            true));
                }
            });
        }
        if (!columnElements.isEmpty()) {
            columnElements.forEach(columnElement -> {
                Column col = new Column(columnElement.caption, columnElement.header, columnElement.measure.getMeasureType(), false);
                col.aggregation = columnElement.measure.getAggregationType();
                columns.add(col);
            });
        }
        return columns;
    }

    /**
     * Executes the SQL statement and processes its result set to rows.
     * 
     * @param sql          the generated sql statement
     * @param con          the db connection
     * @return the processed rows of the result set
     */

    public List<Row> getRowsForReport(String sql, Connection con) {
        List<Row> rows = null;
        // Statement and ResultSet are closed here, but the connection stays open and belongs to
        // the caller.
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql);) {
            rows = buildRowList(rs);
        } catch (SQLException e) {
            System.out.println(sql);
            // The SQL is printed and the SQLException is wrapped unchecked; buildReport reads it
            // back through getCause for the error message.
            throw new RuntimeException(e);
        }
        return rows;
    }

    /**
     * Processes the rows of the result set.
     * 
     * @param rs           a result set
     * @return a list of processed rows
     */
    public List<Row> buildRowList(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<Row>();
        // Each result-set row is mapped in order; an empty result gives an empty list, not null.
        while (rs.next()) {
            Row row = buildRowCells(rs);
            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds a {@code Report} from the labeled SQL statements, which are executed
     * separately.
     * 
     * @param sqlStatements    The generated SQL statements. Each query
     *                         gets a label to identify its type
     */
    public Result buildReport(List<Item> sqlStatements, boolean isCreateRight) {
        // Wraps the data source; it supplies the connection for the main query here and runs the
        // totals query later.
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        Result report = new Result();
        if (isCreateRight) {
            // The statements reach the report info only when isCreateRight is true.
            report.info.setSqlStatements(sqlStatements);
        }
        // Both labels must be present among the statements, or findByLabel throws.
        String sql = findByLabel(sqlStatements, "noAggregatesSQL").value;
        String sqlColumnTotal = findByLabel(sqlStatements, "totalsColumnSQL").value;
        List<Column> columns = buildColumns(reportMetadata, columnElements);
        List<Row> rows = null;
        List<Row> totalRows = null;
        // This connection is closed right after the main query; the totals query gets its own
        // connection through JdbcTemplate.
        try (Connection con = jt.getDataSource().getConnection();) {
            rows = getRowsForReport(sql, con);
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            // On a failed main query the report carries only the segment caption and the error
            // message, with no rows or columns.
            report.info.setSegmentCaption(reportMetadata.factTable.getCaption());
            // The cause is the SQLException wrapped by getRowsForReport; a failed connection
            // throws its SQLException directly, without a cause.
            report.info.setErrorMessage((e.getCause() != null ? e.getCause() : e).getMessage());
            return report;
        }
        // Totals exist only for reports with top dimension attributes; the total columns are added
        // before their cells are merged into the rows.
        if (!reportMetadata.topDimensionAttributes.isEmpty()) {
            try {
                totalRows = getTotalColumnResult(sqlColumnTotal, jt);
                setTotalColumnToColumns(columns, reportMetadata);
                setTotalColumnToRows(rows, totalRows);
            } catch (Exception e) {
                e.printStackTrace();
                // On a totals failure the main rows are kept, and the statement info is replaced
                // by the main SQL plus the error message under the totals label, whatever
                // isCreateRight is.
                List<Item> sqlStatementsError = new ArrayList<>();
                sqlStatementsError.add(new Item("noAggregatesSQL", sql));
                sqlStatementsError.add(new Item("totalsColumnSQL", (e.getCause() != null ? e.getCause() : e).getMessage()));
                report.info.setSqlStatements(sqlStatementsError);
            }
        }
        setAttributesToReport(report, reportMetadata, rows, columns);
        try {
            // Empty columns are pruned only when the metadata asks for it; a failure there is
            // logged and the report is still returned.
            if (reportMetadata.hideEmptyColumns) {
                removeEmptyColumns(columns, rows);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return report;
    }

    /**
     * Treats every column field as a candidate, drops any field that has a non-zero number or a
     * non-null non-number value in some row, then removes the remaining keys from each row's cells
     * and, only when there is more than one row, the matching columns. A field whose cells are 0,
     * 0.0 or null in every row, or missing from every row, is removed; one holding a single 3 or
     * any string stays.
     */
    public static void removeEmptyColumns(List<Column> columns, List<Row> rows) {
        HashMap<String, Integer> map = new HashMap<>();
        for (Column col : columns) {
            if (!map.containsKey(col.field)) {
                map.put(col.field, -1);
            }
        }
        for (Row row : rows) {
            for (String cellKey : row.cells.keySet()) {
                Object value = row.cells.get(cellKey);
                if (value instanceof Number val) {
                    if (val.doubleValue() != 0.0 && map.containsKey(cellKey)) {
                        map.remove(cellKey);
                    }
                }
                else {
                    if (value != null) {
                        if (map.containsKey(cellKey)) {
                            map.remove(cellKey);
                        }
                    }
                }
            }
        }
        for (Row row : rows) {
            for (String key : map.keySet()) {
                if (row.cells.containsKey(key)) {
                    row.cells.remove(key);
                }
            }
        }
        if (rows.size() > 1) {
            Iterator<Column> iterator = columns.iterator();
            while (iterator.hasNext()) {
                if (map.containsKey(iterator.next().field)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Marks the report as a groupable drill-down table and copies rows, columns and metadata info
     * onto it; the fact table, its info item and the Sachgebiet name are added only when the fact
     * table has a caption.
     */
    public static void setAttributesToReport(Result report, ReportMetadata reportMetadata, List<Row> rows, List<Column> columns) {
        report.setResultType(ResultType.DrilldownTableGroupable);
        report.setRows(rows);
        report.setColumns(columns);
        if (reportMetadata.factTable.getCaption() != null) {
            report.info.setSegmentCaption(reportMetadata.factTable.getCaption());
            InfoItem facttableInfo = new InfoItem(reportMetadata.factTable.getId().composedId, reportMetadata.factTable.getCaption(), reportMetadata.factTable.getDescription());
            report.info.addFacttable(facttableInfo);
            report.info.addSachgebiet(reportMetadata.sachgebiet.name);
        }
        report.info.setMeasures(reportMetadata.getMeasureInfo());
        report.info.setLeftDimensionAttributes(reportMetadata.getLeftDimAttrAsInfo());
        report.info.setTopDimensionAttributes(reportMetadata.getTopDimAttrAsInfo());
        report.info.setFilter(reportMetadata.getFilterAsInfo());
        report.info.setSecondaryFacttables(reportMetadata.getSecondaryFacttableAsInfo());
        report.info.setLastUpdateBiad(reportMetadata.lastBiadUpdate);
        report.info.hideEmptyColumns(reportMetadata.hideEmptyColumns);
    }

    /**
     * Builds the field prefix of total cells: the first top attribute adds its field for value
     * "Gesamt", later ones a blank value, then " || Kennzahl|" follows, and callers append the
     * measure id. buildRowCells, getTotalColumnResult and setTotalColumnToColumns all rely on this
     * one method, so cell keys match column fields.
     */
    private static String getTotalCellHeaderPrefix(ReportMetadata reportMetadata) {
        String totalCellHeaderPrefix = "";
        for (int i = 0; i < reportMetadata.topDimensionAttributes.size(); i++) {
            DimensionAttribute attr = reportMetadata.topDimensionAttributes.get(i);
            if (i == 0) {
                totalCellHeaderPrefix += ColumnElement.buildField(attr, "Gesamt");
            }
            else {
                totalCellHeaderPrefix += ColumnElement.buildField(attr, " ");
            }
        }
        totalCellHeaderPrefix += " || Kennzahl|";
        return totalCellHeaderPrefix;
    }

    /**
     * Header counterpart of the field prefix, built from attribute captions;
     * setTotalColumnToColumns appends the measure caption.
     */
    private static String getTotalCellHeaderPrefixHeader(ReportMetadata reportMetadata) {
        String totalCellHeaderPrefix = "";
        for (int i = 0; i < reportMetadata.topDimensionAttributes.size(); i++) {
            DimensionAttribute attr = reportMetadata.topDimensionAttributes.get(i);
            if (i == 0) {
                totalCellHeaderPrefix += attr.getCaption() + ": " + attr.getCaption() + "| Gesamt ";
            }
            else {
                totalCellHeaderPrefix += " || " + attr.getCaption() + ": " + attr.getCaption() + "|  ";
            }
        }
        totalCellHeaderPrefix += " || Kennzahl|";
        return totalCellHeaderPrefix;
    }

    /**
     * Runs the totals query and returns null for an empty statement. Each row receives the left
     * attribute cells and a rowKey built as in buildRowCells, without sorting cells or an
     * aggregation level, plus the measure totals.
     */
    public List<Row> getTotalColumnResult(String sql, JdbcTemplate jt) {
        if (sql.isEmpty()) {
            return null;
        }
        List<Row> rows = jt.query(sql, new Object[] {}, new RowMapper<Row>() {
            @Override
            public Row mapRow(ResultSet rs, int rowNum) {
                Row row = new Row();
                Map<String, Object> cells = new TreeMap<>();
                // Totals are read in measure order from col0, col1 and onward.
                int numCols = 0;
                try {
                    for (DimensionAttribute attr : reportMetadata.leftDimensionAttributes) {
                        String key = attr.getDimensionColumnAlias();
                        if (attr.isGrouping())
                            key = attr.getColumnname();
                        Object val = rs.getObject(key);
                        if (val != null) {
                            String id = attr.getStringId();
                            cells.put(id, val);
                            row.rowKey += id + val;
                        }
                    }
                } catch (SQLException e) {
                    // An SQL error stops the attribute loop for this row, leaving a shorter
                    // rowKey; the measures are still read.
                    e.printStackTrace();
                }
                for (Measure measure : reportMetadata.measures) {
                    try {
                        String key = getTotalCellHeaderPrefix(reportMetadata) + measure.getId().composedId;
                        Object val = rs.getObject("col" + numCols++);
                        cells.put(key, val);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                row.cells = cells;
                return row;
            }
        });
        return rows;
    }

    public static void setTotalColumnToRows(List<Row> rows, List<Row> totalRows) {
        // Copies each total row's cells into every main row with an equal rowKey, overwriting any
        // same-named cells; the cost grows with the product of both row counts.
        for (Row row : rows) {
            for (Row totalRow : totalRows) {
                if (totalRow.rowKey.equals(row.rowKey)) {
                    row.cells.putAll(totalRow.cells);
                }
            }
        }
    }

    /**
     * Adds one hidden total column per measure, whose field is the same key under which the total
     * cells are stored.
     */
    public static void setTotalColumnToColumns(List<Column> columns, ReportMetadata reportMetadata) {
        for (Measure measure : reportMetadata.measures) {
            String field = getTotalCellHeaderPrefix(reportMetadata) + measure.getId().composedId;
            String header = getTotalCellHeaderPrefixHeader(reportMetadata) + measure.getCaption();
            Column col = new Column(field, header, measure.getMeasureType(), false);
            col.setHidden(true);
            col.setTotalColumn(true);
            columns.add(col);
        }
    }

    /**
     * Returns any item carrying the label; Optional.get throws NoSuchElementException when none
     * matches.
     */
    private static Item findByLabel(List<Item> items, String label) {
        return items.stream()
                .filter(s -> s.label.equals(label))
                .findAny()
                .get();
    }
}
