package de.obrivik.bianalysis.models;

/**
 * One fact table, measure or attribute named in the info block of a report.
 */
public class InfoItem {
	public String id;
	public String caption;
	public String description;

	public InfoItem() {
	}

	public InfoItem(String id, String caption, String description) {
		this.id = id;
		this.caption = caption;
		this.description = description;
	}
}
