/*
 * Builds the result of a BI analysis. createResult rejects a definition without row attributes,
 * checks the current user's create-or-view rights and a result column limit, then hands off to
 * getReportData. getReportData builds two SQL statements, passes each through the adapter's access
 * restrictions, and gives them with column elements to a ResultBuilder. When the metadata reports
 * hasOuter, SQL comes from the drill-across generator over several metadata objects; otherwise a
 * single-table generator is used. getReportData changes the metadata it receives in place by
 * setting grouping flags and merging measures.
 */
package de.obrivik.bianalysis.service;

import de.obrivik.access.DbSqlRestrictionProvider;
import de.obrivik.bianalysis.ColumnElement;
import de.obrivik.bianalysis.ColumnElementBuilder;
import de.obrivik.bianalysis.ReportDefinition;
import de.obrivik.bianalysis.ReportMetadata;
import de.obrivik.bianalysis.ResultBuilder;
import de.obrivik.bianalysis.SecondaryFacttable;
import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.Measure;
import de.obrivik.bianalysis.sqlgeneration.SQLGenerator;
import de.obrivik.bianalysis.sqlgeneration.SQLGeneratorDrillAcross;
import de.obrivik.bianalysis.sqlgeneration.SQLGeneratorTotals;
import de.obrivik.common.NotYetImplementedException;
import de.obrivik.rest.model.Item;
import de.obrivik.rest.model.Result;
import de.obrivik.rest.model.Row;
import de.obrivik.rest.model.TreeNode;
import de.obrivik.spring.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BiAnalysisManager {

	static Logger logger = Logger.getLogger(BiAnalysisManager.class);
	/**
	 * checkColLimit accepts at most one less than this value, i.e. 1663 result columns.
	 */
	static final int POSTGRES_MAX_COL_LIMIT = 1664;
	
	/**
	 * Schema passed to the totals generator on the non-drill-across path.
	 */
	static final String DEFAULT_SCHEMA = "presentation";

	@Autowired
	BiAnalysisRightService biAnalysisRightService;
	
	@Autowired
	UserService userService;
	
	@Autowired
	DbSqlRestrictionProvider sqlRestrictionProvider;

	@Autowired
	DataSource dataSource;

	/**
	 * The empty-row-attribute check runs outside the try, so that exception is not logged here.
	 * Anything thrown later, including a rights failure, is logged and rethrown unchanged.
	 */
	public Result createResult(ReportDefinition reportDefinition, DbMetaAdapter dbAdapter) throws Exception {		
		if(reportDefinition.leftDimensionAttributeIds.isEmpty()){
			throw new IllegalMetaDataOperation("Bei einer BI-Analyse muss mindestens ein Zeilenattribut angegeben werden.");
		}
		try {
			biAnalysisRightService.checkCreateOrViewRights();
			
			// One metadata object serves both the limit check and the report data, so changes
			// getReportData makes to it are visible to the caller.
			ReportMetadata metadata = new ReportMetadata(reportDefinition, reportDefinition.factTableId, dbAdapter);
			checkColLimit(reportDefinition, dbAdapter, metadata);

			return getReportData(metadata, dbAdapter, reportDefinition);
		} catch (Exception e) {
			logger.error("Couldn't create report", e);
			throw e;
		}
	}

	private static void checkColLimit(ReportDefinition reportDefinition, DbMetaAdapter dbAdapter,
			ReportMetadata metadata) throws NotYetImplementedException {
		// The result width is the product of the value counts of all top attributes, times the
		// number of measures. Example: top attributes with 10 and 20 values and 3 measures give
		// 600 columns. With no top attributes the product stays 1, so the width equals the measure
		// count.
		long resultCols = 1;
		for (DimensionAttribute dimensionAttribute : metadata.topDimensionAttributes) {
			resultCols *= dimensionAttribute.getDimensionAttributeValues().size();
		}
		resultCols *= reportDefinition.measureIds.size();
		// With the threshold at limit minus one, 1663 columns pass and 1664 fail.
		if (resultCols > POSTGRES_MAX_COL_LIMIT -1) {
			throw new NotYetImplementedException("FEHLER: Ihre Anfrage überschreitet das Spaltenlimit. Bitte wählen Sie eine andere Kombination an Attributen.");
		}
	}

	public Result getReportData(ReportMetadata metadata, DbMetaAdapter dbAdapter, ReportDefinition definition) throws Exception {
		// The report SQL is built from the metadata before the grouping flags and merged measures
		// below alter it.
		String reportSql = getSqlStatement(metadata);
		// The totals SQL builds its own metadata from the definition, so it is not affected by the
		// changes below. It is an empty string when there are no top attributes.
		String totalsColumnSql = getTotalsColumnSqlStatement(definition, dbAdapter);
		
		List<Item> sqlStatements = new ArrayList<Item>();
		// The item keys name each statement for the ResultBuilder. Both statements get the same
		// access restrictions.
		sqlStatements.add(new Item("noAggregatesSQL", dbAdapter.applyAccessRestrictions(reportSql)));
		sqlStatements.add(new Item("totalsColumnSQL", dbAdapter.applyAccessRestrictions(totalsColumnSql)));
		

		// In the drill-across case every row and column attribute is flagged for grouping. The
		// measures of each secondary fact table are appended to the main measure list, so the
		// column elements built next cover every fact table.
		if (metadata.hasOuter()) {
			for (DimensionAttribute attribute : metadata.leftDimensionAttributes) {
				attribute.setGrouping(true);
			}
			for (DimensionAttribute attribute : metadata.topDimensionAttributes) {
				attribute.setGrouping(true);
			}			
			for (SecondaryFacttable sf : metadata.secondaryFacttables) {
				for (Measure m : sf.measures) {
					metadata.measures.add(m);
				}
			}
		}
	 	List<ColumnElement> columnElements = ColumnElementBuilder.buildColumnElements(metadata);
		ResultBuilder resultBuilder = new ResultBuilder(dbAdapter.getDataSource());
		resultBuilder.setColumnElements(columnElements);
		resultBuilder.setReportMetadata(metadata);
		// The create right is passed to buildReport together with the statements.
		return resultBuilder.buildReport(sqlStatements, biAnalysisRightService.isCreateRight());
	}

	/**
	 * Flattens the tree depth-first, placing each node's row before those of its descendants.
	 */
	public static List<Row> hierarchyToRows(ArrayList<TreeNode> hierarchy) {
		List<Row> rows = new ArrayList<Row>();
		for (TreeNode treeNode : hierarchy) {
			nodeToRow(treeNode, rows);
		}
		return rows;
	}

	/**
	 * Each node is appended before its children are visited, all into the shared list. Example:
	 * root A with children B and C, where B has child D, yields A, B, D, C. Each row is created
	 * with the flag true.
	 */
	private static List<Row> nodeToRow(TreeNode<Map<String, Object>> treeNode, List<Row> rows) {

		rows.add(new Row(
				treeNode.data,
				true
				));
		for (TreeNode child : treeNode.children) {
			List<Row> childRows = nodeToRow(child, rows);
			for (Row row : childRows) {
				if(!rows.contains(row)){
					rows.add(row);
				}
			}
		}
		return rows;
	}
	
	@SuppressWarnings("unchecked")
	public static String getTotalsColumnSqlStatement(ReportDefinition definition, DbMetaAdapter dbAdapter) {
		// Without column attributes no totals column exists, and the empty string is returned.
		if (definition.topDimensionAttributeIds.isEmpty()) {
			return "";
		}
		String sql = "";
		ReportMetadata metadata = new ReportMetadata(definition, definition.factTableId, dbAdapter);
		// On the outer path a totals variant of the definition is derived and run through the
		// drill-across generator. Otherwise the totals generator uses the default schema.
		if (metadata.hasOuter()) {
			ReportDefinition definitionTotals = definition.toTotalsDefinition();
			metadata = new ReportMetadata(definitionTotals, definitionTotals.factTableId, dbAdapter);
			HashMap<String, ReportMetadata> metadatas = metadata.buildReportMetadatasForDrillAcross();
			SQLGeneratorDrillAcross sqlGeneratorDrillAcross = new SQLGeneratorDrillAcross(metadata.factTable.getId(),
					metadatas);
			sql = sqlGeneratorDrillAcross.buildFormattedSqlStatement();
		} else {
			sql = SQLGeneratorTotals.generateTotalsColumnSQL(metadata, DEFAULT_SCHEMA);
		}
		return sql;
	}
	
	@SuppressWarnings("unchecked")
	public static String getSqlStatement(ReportMetadata metadata) {
		String sql = "";
		if (metadata.hasOuter()) {
			HashMap<String, ReportMetadata> metadatas = metadata.buildReportMetadatasForDrillAcross();
			SQLGeneratorDrillAcross sqlGeneratorDrillAcross = new SQLGeneratorDrillAcross(metadata.factTable.getId(),
					metadatas);
			sql = sqlGeneratorDrillAcross.buildFormattedSqlStatement();
		} else {
			List<ColumnElement> columnElements = ColumnElementBuilder.buildColumnElements(metadata);
			SQLGenerator generator = new SQLGenerator(metadata, columnElements);
			sql = generator.buildFormattedSqlStatement();
		}
		return sql;
	}

}
