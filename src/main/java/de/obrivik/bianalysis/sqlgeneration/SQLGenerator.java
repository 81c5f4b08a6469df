/*
 * Assembles one SELECT statement for a report from ReportMetadata and its column elements.
 * buildSqlStatement concatenates the section builders in clause order: select list, FROM on the
 * leading fact table in the presentation schema, joins, WHERE, GROUP BY GROUPING SETS and ORDER
 * BY. It then parses the result with JSqlParser. formatSql is the separator placed before several
 * clauses; it is a space until buildFormattedSqlStatement sets it to a newline, which then stays
 * for later calls on the same instance. Dimension attributes marked as null become typed NULL
 * columns instead of table references.
 */
package de.obrivik.bianalysis.sqlgeneration;

import de.obrivik.bianalysis.ColumnElement;
import de.obrivik.bianalysis.JoinCriteria;
import de.obrivik.bianalysis.ReportMetadata;
import de.obrivik.bianalysis.SecondaryFacttable;
import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.models.Measure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statements;

public class SQLGenerator {
    public ReportMetadata reportMetadata;
    public List<ColumnElement> columnElements;
    /**
     * Prepended to the FROM, FILTER and GROUP BY text; char plus String concatenation yields a
     * String.
     */
    public char formatSql = ' ';
    private String presentationSchema = "presentation";

    public SQLGenerator(ReportMetadata reportMetadata, List<ColumnElement> columnElements, String presentationSchema) {
        this.reportMetadata = reportMetadata;
        this.columnElements = columnElements;
        this.presentationSchema = presentationSchema;
    }

    /**
     * Keeps the default "presentation" schema.
     */
    public SQLGenerator(ReportMetadata reportMetadata, List<ColumnElement> columnElements) {
        this.reportMetadata = reportMetadata;
        this.columnElements = columnElements;
    }

    /**
     * Leaves columnElements null, so it must be assigned before buildSelectSection or
     * buildSqlStatement is called.
     */
    public SQLGenerator(ReportMetadata reportMetadata) {
        this.reportMetadata = reportMetadata;
    }

    public String buildFormattedSqlStatement() {
        // The newline setting persists on this instance after the call returns.
        formatSql = '\n';
        return buildSqlStatement();
    }

    public String buildSqlStatement() {

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");

        // Dimensions and measures
        statement.append(buildSelectSection());

        // FROM part
        statement.append(formatSql + "FROM " + presentationSchema + "." + reportMetadata.factTable.getTablename());
        // Each following section supplies its own leading space or separator, or returns an empty
        // string when it has nothing to add.
        statement.append(buildJoinSection());

        statement.append(buildFilterSection());
        statement.append(buildGroupBySection());
        statement.append(buildOrderBySection());

        String result = statement.toString();

        // Validation
        try {
            // Output JSqlParser cannot read is rethrown as a RuntimeException, and output that
            // parses as more than one statement is refused.
            Statements statements = CCJSqlParserUtil.parseStatements(result);
            if (statements.size() > 1) {
                throw new RuntimeException("Only single sql statement allowed");
            }
        } catch (JSQLParserException e) {
            throw new RuntimeException("Couldn't parse sql", e);
        }

        return result;

    }

    public String buildSelectSection() {
        // SELECT part
        // Dimension Attributes:
        StringJoiner columns = new StringJoiner(", ");

        // Dimension columns come first and measures after; empty parts are left out so no stray
        // comma appears between them.
        String dimensionAttributesStatement = selectDimensionAttributes();
        if (dimensionAttributesStatement != null && !dimensionAttributesStatement.isBlank()) {
            columns.add(dimensionAttributesStatement);
        }

        // Measures:
        StringJoiner measuresStatementJoiner = new StringJoiner(", ");
        // Each element contributes one expression aliased "colN", in columnElements order.
        columnElements.forEach(columnElement -> measuresStatementJoiner.add(selectMeasure(columnElement)));
        String measuresStatement = measuresStatementJoiner.toString();
        if (measuresStatement != null && !measuresStatement.isBlank()) {
            columns.add(measuresStatement);
        }

        return columns.toString();
    }

    public String selectDimensionAttributes() {
        // Specified dimension attributes
        if (reportMetadata.leftDimensionAttributes == null) {
            return null;
        }
        StringJoiner columns = new StringJoiner(", ");

        for (DimensionAttribute attribute : reportMetadata.leftDimensionAttributes) {
            String columnName = attribute.getColumnname();
            String tableAlias = attribute.getDimensionTableAlias();
            String columnAlias = attribute.getDimensionColumnAlias();

            // Null attributes keep the same column positions as real ones, using typed NULLs and a
            // constant grouping flag of 1.
            if (attribute.isNullAttribute()) {
                columns.add(String.format("NULL::text AS %s", columnAlias));
            } else {
                // Example: alias d1, column month, column alias m, with grouping and sort column
                // sort_order, gives "d1.month AS m, grouping(d1.month) AS g_m, d1.sort_order AS
                // m_sort_order, grouping(d1.sort_order) AS g_m_sort_order".
                columns.add(String.format("%s.%s AS %s", tableAlias, columnName, columnAlias));
            }

            if (attribute.isGrouping()) {
                if (attribute.isNullAttribute()) {
                    columns.add(String.format("1 AS g_%s", columnAlias));
                } else {
                    columns.add(String.format("grouping(%s.%s) AS g_%s", tableAlias, columnName, columnAlias));
                }
            }

            String sortOrderColumn = attribute.getSortOrderColumn();
            if (sortOrderColumn != null) {
                if (attribute.isNullAttribute()) {
                    columns.add(String.format("NULL::bigint AS %s_%s", columnAlias, sortOrderColumn));
                } else {
                    columns.add(String.format("%s.%s AS %s_%s", tableAlias, sortOrderColumn, columnAlias, sortOrderColumn));
                }

                if (attribute.isGrouping()) {
                    if (attribute.isNullAttribute()) {
                        columns.add(String.format("1 AS g_%s_%s", columnAlias, sortOrderColumn));
                    } else {
                        columns.add(String.format("grouping(%s.%s) AS g_%s_%s", tableAlias, sortOrderColumn, columnAlias, sortOrderColumn));
                    }
                }
            }
        }

        return columns.toString();
    }

    /**
     * Renders the part of the SQL expression that addresses the measure of the fact table.
     * e.g. SUM(fact.amount), AVG(fact.amount), etc.
     * 
     * @param dimensionAttributes not used
     */
    public String getMeasureTablePart(String factTableTablename, Measure measure, List<DimensionAttribute> dimensionAttributes
    ) {
        String result = "";
        // Example: table fact, column amount and type "sum" give SUM(fact.amount). Matching is
        // case-sensitive, and an unlisted type leaves the result empty.
        String tableCol = factTableTablename + "." + measure.getColumnname();
        if (measure.getAggregationType().equals("sum")) {
            result = "SUM(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("count")) {
            result = "COUNT(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("distinct-count")) {
            result = "COUNT(distinct(" + tableCol + "))";
        } else if (measure.getAggregationType().equals("avg")) {
            result = "AVG(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("min")) {
            result = "MIN(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("max")) {
            result = "MAX(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("std")) {
            result = "STDDEV_SAMP(" + tableCol + ")";
        } else if (measure.getAggregationType().equals("var")) {
            result = "VAR_SAMP(" + tableCol + ")";
        }

        return result;
    }

    public String selectMeasure(ColumnElement columnElement) {
        // The qualifier is the measure's own fact table name, which matches the alias given to a
        // joined secondary fact table subquery.
        String factTableTablename = columnElement.measure.factTableName;
        StringBuilder measureSelect = new StringBuilder();
        Measure measure = columnElement.measure;

        // null measure: select a null placeholder column.
        if (measure.isNullMeasure) {
            // The placeholder keeps the quoted "colN" alias so the numbering of later columns is
            // unchanged.
            measureSelect.append("null::bigint" + " AS \"col" + columnElement.columnNumber + "\"");
            return measureSelect.toString();
        }

        StringBuilder measurePartSelect = new StringBuilder();

        measurePartSelect.append(
                getMeasureTablePart(
                        factTableTablename,
                        measure,
                        reportMetadata.leftDimensionAttributes));


        // Both filters are combined with AND into one FILTER clause, e.g. "SUM(f.a) FILTER (WHERE
        // x > 0 AND d1.y = 'a')"; either filter alone produces a single-condition clause.
        if (measure.filterCondition != null) {
            measurePartSelect.append(formatSql + "FILTER (WHERE " + measure.filterCondition);
            if (columnElement.dimensionAttributeFilter != null) {
                measurePartSelect.append(" AND " + columnElement.dimensionAttributeFilter);

            }
            measurePartSelect.append(")");
        } else if(columnElement.dimensionAttributeFilter != null) {
            measurePartSelect.append(formatSql + "FILTER (WHERE " + columnElement.dimensionAttributeFilter + ")");
        }

        if (!measure.attributesNotInGrain.isEmpty()) {
            // Outer reports apply the aggregate directly, even for attributes outside the
            // measure's grain.
            if (reportMetadata.isOuter) {
                // outer reports select the measure without checking the grouping of the attributes
                measureSelect.append(measurePartSelect);
            } else {
                // only show the measure in rows where the attributes not in its grain are grouped away
                StringJoiner joiner = new StringJoiner(" AND ");
                // GROUPING returns 1 where the column is aggregated away in the current grouping
                // set. The CASE has no ELSE, so it yields NULL in rows where any of these
                // attributes is still grouped on.
                for (String attribute: measure.attributesNotInGrain) {
                    joiner.add("GROUPING(" + attribute + ") = 1 ");
                }
                measureSelect.append(" CASE WHEN ");
                measureSelect.append(joiner);
                measureSelect.append(" THEN ");
                measureSelect.append(measurePartSelect);
                measureSelect.append(" END ");               
            }
        } else {
            measureSelect.append(measurePartSelect);
        }


        // The alias is added only when some text was produced; an empty aggregate without a CASE
        // wrapper returns an empty string.
        if(measureSelect.length() != 0) {
            measureSelect.append(
                    " AS "
                    + "\"col" + columnElement.columnNumber + "\"");
        }


        return measureSelect.toString();

    }

    public String buildJoinSection() {
        StringBuilder statement = new StringBuilder();

        // secondary facttables:
        for (SecondaryFacttable secondaryFacttable : reportMetadata.secondaryFacttables) {
            // Secondary fact tables with join "union" contribute no join here.
            if (secondaryFacttable.join.equals("union")) {
                continue;
            }

            FactTable factTable = secondaryFacttable.factTable;

            // INNER JOIN or LEFT JOIN
            String joinType = "";
            if (secondaryFacttable.join.equals("inner")) {
                joinType = "INNER JOIN";
            } else if (secondaryFacttable.join.equals("left")) {
                joinType = "LEFT JOIN";
            } else if (secondaryFacttable.join.equals("union")) {
                joinType = "FULL OUTER JOIN";
            } else {
                throw new IllegalArgumentException("illegal join type");
            }

            // JOIN part: generate the column names
            statement.append(" " + joinType + " (SELECT DISTINCT ");

            // The LinkedHashSet drops a column listed both as join column and as measure, while
            // keeping first-seen order for the DISTINCT list.
            Set<String> uniqueColumns = new LinkedHashSet<>();
            for (JoinCriteria criteria : secondaryFacttable.joinCriterias) {
                uniqueColumns.add(criteria.secondaryDimension.getJoincolumn());
            }
            for (Measure measure : secondaryFacttable.measures) {
                uniqueColumns.add(measure.getColumnname());
            }
            String joinedColumns = String.join(", ", uniqueColumns);
            // The subquery is aliased by its table name, which the ON clause and selectMeasure use
            // to qualify its columns.
            statement.append(joinedColumns + " FROM " + presentationSchema + "." + factTable.getTablename() + ") AS " + factTable.getTablename());

            // JOIN part: write the join clause.
            // This part matches the columns up.
            StringJoiner joiner = new StringJoiner(" AND ");
            // Each criterion equates a secondary join column with the leading fact table's column,
            // e.g. "sales.date_id = orders.date_id", and all are ANDed.
            for (JoinCriteria criteria : secondaryFacttable.joinCriterias) {
                joiner.add(factTable.getTablename() + "." + criteria.secondaryDimension.getJoincolumn()
                        + " = " + reportMetadata.factTable.getTablename() + "." + criteria.leadingDimension.getJoincolumn());
            }
            statement.append(" ON " + joiner.toString());

        }

        // dimension attributes:
        for (DimensionAttribute attr : reportMetadata.getUniqueDimensionAttributes()) {
            // Dimensions join on "id" unless a non-blank dimIdJoinColumn is set.
            String joinColumn = "id";
            if (attr.getDimIdJoinColumn() != null && !attr.getDimIdJoinColumn().isBlank()) {
                joinColumn = attr.getDimIdJoinColumn();
            }
            String dimensionTable = attr.getTablename();
            // Example: table dim_date, alias d1, fact table orders and join column date_id give "
            // JOIN presentation.dim_date AS d1 ON orders.date_id = d1.id".
            String join = String.format(
                    " JOIN " + presentationSchema + ".%s AS %s ON %s.%s = %s.%s",
                    dimensionTable,
                    attr.getDimensionTableAlias(),
                    reportMetadata.factTable.getTablename(),
                    attr.getJoincolumn(),
                    attr.getDimensionTableAlias(),
                    joinColumn);

            statement.append(join);

            // historical dimensions: only join the current rows
            if (attr.isHistorical()) {
                // Appended directly after the ON condition, so it narrows the join itself rather
                // than the WHERE clause.
                String currentFilter = String.format(" AND %s.is_current = true ",
                        attr.getDimensionTableAlias());
                statement.append(currentFilter);
            }
        }
        return statement.toString();
    }

    public String buildFilterSection() {
        // Filter section
        if (reportMetadata.filters != null && reportMetadata.filters.size() > 0) {
            StringBuilder statement = new StringBuilder(" WHERE ");
            StringJoiner groups = new StringJoiner(" AND ");
            for (Filter filter : reportMetadata.filters) {
                groups.add(
                        filter.dimensionTableAlias + "." + filter.columnname
                        + " IN (" + filter.getValues() + ")");
            }
            statement.append(groups.toString());
            if (groups.length() == 0) {
                return "";
            }

            return statement.toString();
        }

        return "";
    }

    public String buildGroupBySection() {
        if (reportMetadata.leftDimensionAttributes != null && reportMetadata.leftDimensionAttributes.size() > 0) {
            // Null attributes are left out of every grouping set because they have no table
            // column.
            List<DimensionAttribute> validAttributes = new ArrayList<>();
            for (DimensionAttribute attr : reportMetadata.leftDimensionAttributes) {
                if (!attr.isNullAttribute()) {
                    validAttributes.add(attr);
                }
            }

            StringBuilder statement = new StringBuilder("GROUP BY GROUPING SETS (");
            StringJoiner groups = new StringJoiner(", ");
            // Builds prefixes of the attribute list, longest first: for A, B, C it yields (A, B,
            // C), (A, B), (A), then the grand total (). Each attribute's sort-order column travels
            // with it. When every attribute is a null attribute, only () remains.
            for (int i = 0; i < validAttributes.size(); i++) {
                StringJoiner group = new StringJoiner(", ");
                for (int j = 0; j < validAttributes.size() - i; j++) {
                    DimensionAttribute attr = validAttributes.get(j);
                    group.add(attr.getDimensionTableAlias() + "." + attr.getColumnname());
                    if (attr.getSortOrderColumn() != null) {
                        group.add(attr.getDimensionTableAlias() + "." + attr.getSortOrderColumn());
                    }
                }
                groups.add("(" + group.toString() + ")");
            }
            groups.add("()");

            statement.append(groups.toString());
            if (groups.length() == 0) {
                return "";
            }
            statement.append(")");
            // The leading formatSql separates GROUP BY from the preceding join or WHERE text,
            // which ends without a space.
            return formatSql + statement.toString();
        }

        return "";
    }

    public StringJoiner buildOrderBySection() {
        // setEmptyValue makes the joiner print nothing, prefix included, when no column is added;
        // buildSqlStatement appends it through its toString.
        StringJoiner orderCols = new StringJoiner(", ", " ORDER BY ", "");
        orderCols.setEmptyValue("");
        if (reportMetadata.leftDimensionAttributes == null) {
            return orderCols;
        }
        for (DimensionAttribute attr : reportMetadata.leftDimensionAttributes) {
            if (attr.isNullAttribute()) {
                continue;
            }

            // Sorting uses the sort-order column when present, otherwise the attribute's select
            // alias.
            if (attr.getSortOrderColumn() != null) {
                orderCols.add(attr.getDimensionTableAlias() + "." + attr.getSortOrderColumn());
            } else {
                orderCols.add(attr.getDimensionColumnAlias());
            }
        }
        return orderCols;
    }

}
