/*
 * Takes one stored report through its whole life against the shared context. It is saved, listed,
 * found by title, sach and fact table, run with an added filter, then exported to an Excel
 * workbook and to a Jasper datasource and zipped template, and finally deleted. For the Jasper
 * part, the static WEB-INF path and zip path point at a temporary copy of the Jasper directory and
 * are set back afterwards. A second test exports a flat table and reads the workbook back with
 * sheetCells.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.obrivik.bianalysis.service.JasperReportExport;
import de.obrivik.servlet.ObriVikManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.FileSystemUtils;

/** Stored reports: persist, list, find, run, export to Excel and Jasper, delete. */
public class StoredReportTest extends BiAnalysisWebTest {

	@Test
	public void storedReportIsSavedListedRunExportedAndDeleted() throws Exception {
		Map<String, Object> stored = Map.of("name", "Fächer je Semester", "description", "Test",
				"reportDefinition", definition("bia:1", "bia:111", "bia:121", "bia:31"));
		// The persist route answers with the new id as a bare JSON number.
		int id = json(HttpMethod.POST, "/api/bianalysis/persistReportDefinition", stored).asInt();

		assertEquals("Studium", json(HttpMethod.GET, "/api/bianalysis/reportDefinitions", null).get(0)
				.get("sachgebietOfLeadingFactTable").get("name").asText());
		// "Semester" is part of the stored name, and the match comes back together with its
		// definition. facts=bia:2 finds nothing, since the stored report's fact table is bia:1.
		JsonNode found = json(HttpMethod.GET, "/api/bianalysis/findReportDefinition?title=Semester&sach=7&facts=bia:1", null);
		assertEquals(id, found.get(0).get("id").asInt());
		assertEquals("bia:1", found.get(0).get("reportDefinition").get("factTableId").asText());
		assertEquals(0, json(HttpMethod.GET, "/api/bianalysis/findReportDefinition?facts=bia:2", null).size());

		// run with an additional filter: only the subject Physik
		JsonNode report = json(HttpMethod.POST, "/api/bianalysis/getStoredReport", Map.of("id", id, "additionalFilters",
				List.of(Map.of("dimensionAttributeId", "bia:111", "filterValues", List.of("Physik")))));
		// The answer carries the report result under exportedResult, next to the stored
		// definition.
		JsonNode result = report.get("exportedResult");
		assertEquals(2, result.get("rows").size());
		// With only Physik left, the total row holds 12 in the totals column.
		assertEquals(12, row(result, "bia:111", null).get(ReportTest.TOTAL).asInt());

		// the client sends the result back with its hierarchy and header order
		ObjectNode download = (ObjectNode) report;
		((ObjectNode) result).set("headerOrder", MAPPER.valueToTree(List.of("Semester", "Kennzahl")));
		// The hierarchy holds one node whose data is the first row's cells, here the Physik row.
		download.set("hierarchy", MAPPER.valueToTree(List.of(Map.of("data", result.get("rows").get(0).get("cells")))));
		JsonNode file = json(HttpMethod.POST, "/api/bianalysis/report/download", download);
		String cells = sheetCells(file);
		// Physik's SS and WS sums, 5 and 7, followed by a Gesamt line with the same figures, since
		// Physik is the only subject left.
		assertTrue(cells.contains("Physik;5;7;Gesamt;5;7;"), cells);
		// The file name starts with the stored name, with its blanks turned into underscores.
		assertTrue(file.get("fileName").asText().startsWith("BI_Analyse_Fächer_je_Semester_"));

		// The Jasper routes read the template directory below WEB-INF and write the zip to
		// JasperReportExport.ZIP. Both statics are pointed into this temporary directory, and
		// their old values are kept.
		File webInf = Files.createTempDirectory("webinf").toFile();
		FileSystemUtils.copyRecursively(new File("src/main/webapp/WEB-INF/jasper"), new File(webInf, "jasper"));
		String webInfBefore = ObriVikManager.getWEB_INFPfad(), zipBefore = JasperReportExport.ZIP;
		ObriVikManager.setWEB_INFPfad(webInf.getPath());
		JasperReportExport.ZIP = new File(webInf, "biAnalysisJasper.zip").getPath();
		JsonNode datasource = json(HttpMethod.GET, "/api/bianalysis/jasper/datasource?stored_report_id=" + id, null);
		assertEquals("Fächer je Semester", datasource.get("jasperReportJson").get("name").asText());
		assertEquals(3, datasource.get("jasperReportJson").get("rows").size());
		JsonNode zip = json(HttpMethod.GET, "/api/bianalysis/jasper/template?stored_report_id=" + id, null);
		// The zip comes base64-encoded; the loop collects every entry name plus the text of
		// MainReport.jrxml.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zip.get("base64").asText())))) {
			ZipEntry entry;
			String names = "";
			while ((entry = in.getNextEntry()) != null) {
				names += entry.getName() + " " + (entry.getName().equals("MainReport.jrxml") ? new String(in.readAllBytes()) : "");
			}
			assertTrue(names.contains("JsonDataAdapter.jrdax") && names.contains("biAnalysis.json"), names);
			// Each column key becomes a field of the generated report, and the WS cell of bia:31
			// is typed Integer.
			assertTrue(names.contains("<field name=\"conf:2: conf:12|WS || Kennzahl|bia:31\" class=\"java.lang.Integer\">"), names);
		}
		// a template without the subDataset the fields go into gives no export
		Files.writeString(new File(webInf, "jasper/MainReportTemplate.jrxml").toPath(),
				"<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\"/>");
		assertThrows(Exception.class, () -> call(HttpMethod.GET, "/api/bianalysis/jasper/template?stored_report_id=" + id, null));
		// Puts the static paths back, so later tests use the real WEB-INF again.
		FileSystemUtils.deleteRecursively(webInf);
		ObriVikManager.setWEB_INFPfad(webInfBefore);
		JasperReportExport.ZIP = zipBefore;

		// The delete route takes the id as a plain string body and answers true.
		assertTrue(json(HttpMethod.POST, "/api/bianalysis/deleteReportDefinition", String.valueOf(id)).asBoolean());
		assertEquals(0, json(HttpMethod.GET, "/api/bianalysis/reportDefinitions", null).size());
	}

	@Test
	public void flatTableWithASecondRowMarkedAsTotalIsExported() throws Exception {
		Map<String, Object> def = definition("bia:1", "bia:111", "bia:121", "bia:31");
		// The live report's answer is edited the way the client does it: result type, header order
		// and one extra row.
		ObjectNode result = (ObjectNode) json(HttpMethod.POST, "/api/bianalysis/report", def);
		result.put("resultType", "FlatTable");
		result.set("headerOrder", MAPPER.valueToTree(List.of("Semester", "Kennzahl")));
		// a row whose subject is null is marked like the total row; the sheet leaves both out of its data rows
		((ArrayNode) result.get("rows")).add(MAPPER.valueToTree(Map.of("cells", Map.of(), "aggregated", -1)));
		String cells = sheetCells(json(HttpMethod.POST, "/api/bianalysis/report/download", Map.of("name", "", "reportDefinition", def, "exportedResult", result)));
		// The sheet ends with the subject rows and then the Gesamt line, where 15 = 10 + 5 and 30
		// = 23 + 7; the added row leaves no line after it.
		assertTrue(cells.endsWith("Mathe;10;23;Physik;5;7;Gesamt;15;30;"), cells);
	}

	/** The cells of the downloaded workbook's sheet, row by row, each followed by ";". */
	static String sheetCells(JsonNode file) throws Exception {
		// Decodes the base64 workbook and walks the first sheet's rows and their cells in order.
		// DataFormatter gives each cell's displayed text, so a number appears as "5".
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(file.get("base64").asText())))) {
			String cells = "";
			for (var sheetRow : workbook.getSheetAt(0)) {
				for (var cell : sheetRow) {
					cells += new DataFormatter().formatCellValue(cell) + ";";
				}
			}
			return cells;
		}
	}
}
