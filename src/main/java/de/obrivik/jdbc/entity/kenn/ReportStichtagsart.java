package de.obrivik.jdbc.entity.kenn;

import java.util.List;

/**
 * The ids of the Stichtagsarten of one report that have at least one Stichtag.
 */
public class ReportStichtagsart {
	public String report_name;

	public List<String> stichtagsart_ids;

	public ReportStichtagsart(String report_name, List<String> stichtagsart_ids) {
		this.report_name = report_name;
		this.stichtagsart_ids = stichtagsart_ids;
	}
}
