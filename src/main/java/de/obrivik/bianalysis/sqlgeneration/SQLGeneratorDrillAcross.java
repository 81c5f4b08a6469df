package de.obrivik.bianalysis.sqlgeneration;

import de.obrivik.bianalysis.ColumnElement;
import de.obrivik.bianalysis.ColumnElementBuilder;
import de.obrivik.bianalysis.ReportMetadata;
import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.DimensionAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A report over several fact tables joined by union. Each fact table gets the query of
 * SQLGenerator (with grouping columns, foreign measures as null); the branches are combined with
 * UNION ALL, the primary fact table first since it names the columns. The outer query merges the
 * rows of the branches that stand for the same group, i.e. the same attribute values and the same
 * grouping level: every measure column holds a value in one branch only. Attributes are named by
 * their plain column name, as ResultBuilder reads them in grouping mode.
 */
public class SQLGeneratorDrillAcross {
    private final Identifier primaryFactTableId;
    private final HashMap<String, ReportMetadata> metadatasByFactTableId;

    public SQLGeneratorDrillAcross(Identifier primaryFactTableId, HashMap<String, ReportMetadata> metadatasByFactTableId) {
        this.primaryFactTableId = primaryFactTableId;
        this.metadatasByFactTableId = metadatasByFactTableId;
    }

    public String buildFormattedSqlStatement() {
        ReportMetadata primary = metadatasByFactTableId.get(primaryFactTableId.composedId);

        StringJoiner branches = new StringJoiner("\nUNION ALL\n");
        branches.add(buildBranch(primary));
        for (Map.Entry<String, ReportMetadata> entry : metadatasByFactTableId.entrySet()) {
            if (!entry.getKey().equals(primaryFactTableId.composedId)) {
                branches.add(buildBranch(entry.getValue()));
            }
        }

        StringJoiner columns = new StringJoiner(", ");
        StringJoiner groupBy = new StringJoiner(", ");
        StringJoiner orderBy = new StringJoiner(", ", "\nORDER BY ", "");
        orderBy.setEmptyValue("");
        for (DimensionAttribute attribute : primary.leftDimensionAttributes) {
            String alias = attribute.getDimensionColumnAlias();
            columns.add("u." + alias + " AS " + attribute.getColumnname());
            groupBy.add("u." + alias).add("u.g_" + alias);
            String sortOrderColumn = attribute.getSortOrderColumn();
            if (sortOrderColumn != null) {
                columns.add("u." + alias + "_" + sortOrderColumn + " AS " + sortOrderColumn);
                groupBy.add("u." + alias + "_" + sortOrderColumn).add("u.g_" + alias + "_" + sortOrderColumn);
                orderBy.add("u." + alias + "_" + sortOrderColumn);
            } else {
                orderBy.add("u." + alias);
            }
        }
        for (ColumnElement columnElement : ColumnElementBuilder.buildColumnElements(primary)) {
            String column = "\"col" + columnElement.columnNumber + "\"";
            columns.add("MAX(u." + column + ") AS " + column);
        }

        return "SELECT " + columns + "\nFROM (" + branches + ") AS u"
                + (groupBy.length() > 0 ? "\nGROUP BY " + groupBy : "") + orderBy;
    }

    private static String buildBranch(ReportMetadata metadata) {
        SQLGenerator generator = new SQLGenerator(metadata, ColumnElementBuilder.buildColumnElements(metadata));
        return "(" + generator.buildFormattedSqlStatement() + ")";
    }
}
