/*
 * Posts report definitions built by definition() and checks single cells by their column keys
 * against the fixture's sums: plain sums with totals, row and column filters, a drill-across union
 * with a second fact table, and a refused definition. Two tests build SQLGenerator and
 * ResultBuilder directly from a ReportMetadata. One checks which schema a joined fact table is
 * read from. The other checks that a report still comes back when the totals statement is empty or
 * no connection can be had.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.service.BiAnalysisManager;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.bianalysis.sqlgeneration.SQLGenerator;
import de.obrivik.rest.model.Item;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/** POST /api/bianalysis/report and the SQL rules it rests on. */
public class ReportTest extends BiAnalysisWebTest {
	/**
	 * Cell keys of measure bia:31 under the top attribute values SS and WS and under the totals
	 * column. A report without a top attribute keys the same cells as "Kennzahl|bia:31" alone.
	 */
	static final String SS = "conf:2: conf:12|SS || Kennzahl|bia:31";
	static final String WS = "conf:2: conf:12|WS || Kennzahl|bia:31";
	static final String TOTAL = "conf:2: conf:12|Gesamt || Kennzahl|bia:31";

	@Test
	public void reportSumsTheRowsWithTotalRowAndColumn() throws Exception {
		// Mathe gets 10 in SS, 23 in WS and 33 in the totals column. The grand total row has 45,
		// of which 30 are in WS, so 15 are in SS.
		JsonNode result = json(HttpMethod.POST, "/api/bianalysis/report", definition("bia:1", "bia:111", "bia:121", "bia:31"));
		JsonNode mathe = row(result, "bia:111", "Mathe");
		assertEquals(10, mathe.get(SS).asInt());
		assertEquals(23, mathe.get(WS).asInt());
		assertEquals(33, mathe.get(TOTAL).asInt());
		JsonNode total = row(result, "bia:111", null);
		assertEquals(45, total.get(TOTAL).asInt());
		assertEquals(30, total.get(WS).asInt());
	}

	@Test
	public void filterAndFilteredMeasureRestrictTheSums() throws Exception {
		// Without a top attribute each measure has one cell per row. For Mathe, bia:32 gives 23
		// where bia:31 gives 33; 23 is also Mathe's WS sum in the first test.
		Map<String, Object> def = definition("bia:1", "bia:111", null, "bia:31", "bia:32");
		JsonNode result = json(HttpMethod.POST, "/api/bianalysis/report", def);
		assertEquals(33, row(result, "bia:111", "Mathe").get("Kennzahl|bia:31").asInt());
		assertEquals(23, row(result, "bia:111", "Mathe").get("Kennzahl|bia:32").asInt());
		assertEquals(30, row(result, "bia:111", null).get("Kennzahl|bia:32").asInt());

		def.put("filters", List.of(Map.of("dimensionAttributeId", "bia:111", "filterValues", List.of("Physik"))));
		result = json(HttpMethod.POST, "/api/bianalysis/report", def);
		// Only the Physik row and the total row remain, and the total equals Physik's own sum.
		assertEquals(2, result.get("rows").size());
		assertEquals(12, row(result, "bia:111", null).get("Kennzahl|bia:31").asInt());
		assertEquals(7, row(result, "bia:111", null).get("Kennzahl|bia:32").asInt());

		// a filter on the top attribute limits its columns; a value with a percent sign is a value like any
		def = definition("bia:1", "bia:111", "bia:121", "bia:31");
		def.put("filters", List.of(Map.of("dimensionAttributeId", "bia:121", "filterValues", List.of("WS", "100%"))));
		result = json(HttpMethod.POST, "/api/bianalysis/report", def);
		// WS is kept, while the SS key is missing from the cells altogether rather than holding
		// null.
		assertEquals(23, row(result, "bia:111", "Mathe").get(WS).asInt());
		assertTrue(row(result, "bia:111", "Mathe").get(SS) == null);
	}

	@Test
	public void generatorReadsTheJoinedFactTableFromItsSchema() throws Exception {
		Map<String, Object> def = definition("bia:1", "bia:111", null, "bia:31");
		def.put("secondaryFacttables", List.of(Map.of("factId", "bia:2", "join", "inner", "measureIds", List.of("bia:41"),
				"joinCriterias", List.of(Map.of("leadingRolePlayingDimensionId", "bia:11", "secondaryRolePlayingDimensionId", "bia:21")))));
		ReportMetadata metadata = new ReportMetadata(MAPPER.convertValue(def, ReportDefinition.class), new Identifier("bia:1"),
				context.getBean(DbMetaAdapter.class));
		// The schema "archiv" is passed to the generator, and the assertion prints the whole
		// statement when it fails.
		String sql = new SQLGenerator(metadata, ColumnElementBuilder.buildColumnElements(metadata), "archiv").buildSqlStatement();
		// Both fact tables must be read from the given schema and none from presentation.
		assertTrue(sql.contains("FROM archiv.fact_pruef") && !sql.contains("presentation."), sql);
	}

	@Test
	public void drillAcrossJoinsTheFactTablesByUnion() throws Exception {
		Map<String, Object> def = definition("bia:1", "bia:111,bia:121", null, "bia:31");
		def.put("secondaryFacttables", List.of(Map.of("factId", "bia:2", "join", "union", "measureIds", List.of("bia:41"),
				"joinCriterias", List.of(Map.of("leadingRolePlayingDimensionId", "bia:11", "secondaryRolePlayingDimensionId", "bia:21")))));
		JsonNode result = json(HttpMethod.POST, "/api/bianalysis/report", def);
		// the exams have no semester in the join: their figures stand on the subject and total rows
		JsonNode matheWs = null;
		// Keeps the last row with Mathe and WS, since row() can only match on one attribute.
		for (JsonNode row : result.get("rows")) {
			JsonNode cells = row.get("cells");
			if (cells.path("bia:111").asText().equals("Mathe") && cells.path("bia:121").asText().equals("WS")) {
				matheWs = cells;
			}
		}
		assertEquals(23, matheWs.get("Kennzahl|bia:31").asInt());
		// The joined exam figures carry no semester, so the Mathe/WS row holds JSON null for
		// bia:41.
		assertTrue(matheWs.get("Kennzahl|bia:41").isNull());
		// The first row without a bia:121 cell is Mathe's subtotal: 33 = 10 + 23 from the leading
		// facts, plus 4 for the joined measure.
		JsonNode mathe = row(result, "bia:121", null);
		assertEquals("Mathe", mathe.get("bia:111").asText());
		assertEquals(33, mathe.get("Kennzahl|bia:31").asInt());
		assertEquals(4, mathe.get("Kennzahl|bia:41").asInt());
		JsonNode total = row(result, "bia:111", null);
		assertEquals(45, total.get("Kennzahl|bia:31").asInt());
		assertEquals(11, total.get("Kennzahl|bia:41").asInt());
		assertEquals(7, result.get("rows").size());

		// the totals column of a drill-across report with a top attribute
		def.put("leftDimensionAttributeIds", List.of("bia:111"));
		// The same definition map is reused, and these lists replace the arrays, which serialize
		// the same way.
		def.put("topDimensionAttributeIds", List.of("bia:121"));
		result = json(HttpMethod.POST, "/api/bianalysis/report", def);
		total = row(result, "bia:111", null);
		assertEquals(45, total.get(TOTAL).asInt());
		// The joined measure has 11 in the totals column but JSON null under WS, since its rows
		// carry no semester.
		assertEquals(11, total.get("conf:2: conf:12|Gesamt || Kennzahl|bia:41").asInt());
		assertTrue(total.get("conf:2: conf:12|WS || Kennzahl|bia:41").isNull());
	}

	@Test
	public void reportWithoutRowAttributeIsRefused() {
		// The refusal is not an error status: MockMvc rethrows the exception out of perform, and
		// its cause carries the message.
		Exception e = assertThrows(Exception.class,
				() -> call(HttpMethod.POST, "/api/bianalysis/report", definition("bia:1", null, "bia:121", "bia:31")));
		assertTrue(e.getCause().getMessage().contains("mindestens ein Zeilenattribut"));
	}

	@Test
	public void reportComesBackWhenAStepFailsWithoutCause() throws Exception {
		DbMetaAdapter adapter = context.getBean(DbMetaAdapter.class);
		ReportDefinition def = MAPPER.convertValue(definition("bia:1", "bia:111", "bia:121", "bia:31"), ReportDefinition.class);
		ReportMetadata metadata = new ReportMetadata(def, def.factTableId, adapter);
		// Each Item pairs a statement's name with its SQL, and the totals statement is the empty
		// string here.
		List<Item> sql = List.of(new Item("noAggregatesSQL", BiAnalysisManager.getSqlStatement(metadata)), new Item("totalsColumnSQL", ""));
		// no totals statement: the rows come without the totals column
		ResultBuilder builder = new ResultBuilder(adapter.getDataSource());
		builder.setReportMetadata(metadata);
		builder.setColumnElements(ColumnElementBuilder.buildColumnElements(metadata));
		assertEquals(3, builder.buildReport(sql, true).rows.size());
		// no connection to the database
		builder = new ResultBuilder(new DelegatingDataSource(adapter.getDataSource()) {
			@Override
			public Connection getConnection() throws SQLException {
				throw new SQLException("keine Verbindung");
			}
		});
		builder.setReportMetadata(metadata);
		builder.setColumnElements(List.of());
		// buildReport does not throw; the SQLException's message ends up in info.errorMessage of
		// the returned result.
		assertEquals("keine Verbindung", builder.buildReport(sql, true).info.errorMessage);
	}
}
