package de.obrivik.bianalysis.sqlgeneration;

import de.obrivik.bianalysis.ColumnElement;
import de.obrivik.bianalysis.ReportMetadata;
import de.obrivik.bianalysis.models.Measure;

import java.util.ArrayList;
import java.util.List;

/**
 * The totals column of a report with top attributes: the report's query with one column per
 * measure ("col0".."col{n-1}") instead of one per combination of top values and measure.
 */
public class SQLGeneratorTotals {

    public static String generateTotalsColumnSQL(ReportMetadata reportMetadata, String presentationSchema) {
        List<ColumnElement> columnElements = new ArrayList<>();
        for (Measure measure : reportMetadata.measures) {
            columnElements.add(new ColumnElement(measure, columnElements.size()));
        }
        return new SQLGenerator(reportMetadata, columnElements, presentationSchema).buildFormattedSqlStatement();
    }
}
