package de.obrivik.rest.model.kenn;

/**
 * A report of the key figure delivery: id, print title and reference type (Bezugsart).
 */
public class Report {
	public String report_id;
	public String report_druck;
	public String report_bezugsart;

	public Report(String report_id, String report_druck, String report_bezugsart) {
		this.report_id = report_id;
		this.report_druck = report_druck;
		this.report_bezugsart = report_bezugsart;
	}
}
