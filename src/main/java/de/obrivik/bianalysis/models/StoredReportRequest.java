package de.obrivik.bianalysis.models;

import java.util.List;

/**
 * Asks for a stored report, run with additional filters for this request only.
 */
public class StoredReportRequest {
	private int id;
	private List<Filter> additionalFilters;

	public StoredReportRequest() {
	}

	public StoredReportRequest(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Filter> getAdditionalFilters() {
		return additionalFilters;
	}

	public void setAdditionalFilters(List<Filter> additionalFilters) {
		this.additionalFilters = additionalFilters;
	}
}
