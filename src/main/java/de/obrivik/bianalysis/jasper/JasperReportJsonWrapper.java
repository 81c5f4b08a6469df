package de.obrivik.bianalysis.jasper;

import de.obrivik.bianalysis.StoredReport;
import de.obrivik.jdbc.entity.SxCaptions;
import de.obrivik.rest.model.Row;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON data source of a stored report for Jasper: the report's name and description, the
 * REPORT texts of sx_captions and one map of cells per row of the report's result.
 */
public class JasperReportJsonWrapper {

	private final JasperReportJson jasperReportJson = new JasperReportJson();

	public JasperReportJsonWrapper(StoredReport storedReport, List<SxCaptions> captions) {
		jasperReportJson.name = storedReport.name;
		jasperReportJson.description = storedReport.description;
		for (SxCaptions caption : captions) {
			jasperReportJson.captions.put(caption.id, caption.caption);
		}
		if (storedReport.exportedResult != null) {
			for (Row row : storedReport.exportedResult.rows) {
				jasperReportJson.rows.add(row.cells);
			}
		}
	}

	public JasperReportJson getJasperReportJson() {
		return jasperReportJson;
	}

	public static class JasperReportJson {
		public String name;
		public String description;
		public Map<String, String> captions = new LinkedHashMap<>();
		public List<Map<String, Object>> rows = new ArrayList<>();

		public List<Map<String, Object>> getRows() {
			return rows;
		}
	}
}
