/*
 * A mutable holder that a report run fills step by step through its setters and add methods. All
 * list fields start as empty lists except sqlStatements, which stays null until setSqlStatements
 * is called.
 */
package de.obrivik.bianalysis.models;

import de.obrivik.rest.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Additional information on a BI analysis result. It goes to the client with the result and comes
 * back with it for the Excel export.
 */
public class Info {
	/**
	 * There is no default here, unlike the lists below, so readers must allow for null.
	 */
	public List<Item> sqlStatements;
	public String segmentCaption;
	public String errorMessage;
	public List<InfoItem> facttables = new ArrayList<>();
	public List<String> sachgebiete = new ArrayList<>();
	public List<InfoItem> measures = new ArrayList<>();
	public List<InfoItem> leftDimensionAttributes = new ArrayList<>();
	public List<InfoItem> topDimensionAttributes = new ArrayList<>();
	public List<String> filter = new ArrayList<>();
	public List<String> secondaryFacttables = new ArrayList<>();
	public String lastUpdateBiad;
	public boolean hideEmptyColumns;

	public void setSqlStatements(List<Item> sqlStatements) {
		this.sqlStatements = sqlStatements;
	}

	public void setSegmentCaption(String segmentCaption) {
		this.segmentCaption = segmentCaption;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Appends to the existing list, whereas the set methods replace a list entirely, and passing
	 * null there leaves that field null.
	 */
	public void addFacttable(InfoItem facttable) {
		facttables.add(facttable);
	}

	public void addSachgebiet(String sachgebiet) {
		sachgebiete.add(sachgebiet);
	}

	/**
	 * The list is stored as passed, so later changes by the caller show up in this Info.
	 */
	public void setMeasures(List<InfoItem> measures) {
		this.measures = measures;
	}

	public void setLeftDimensionAttributes(List<InfoItem> leftDimensionAttributes) {
		this.leftDimensionAttributes = leftDimensionAttributes;
	}

	public void setTopDimensionAttributes(List<InfoItem> topDimensionAttributes) {
		this.topDimensionAttributes = topDimensionAttributes;
	}

	public void setFilter(List<String> filter) {
		this.filter = filter;
	}

	public void setSecondaryFacttables(List<String> secondaryFacttables) {
		this.secondaryFacttables = secondaryFacttables;
	}

	public void setLastUpdateBiad(String lastUpdateBiad) {
		this.lastUpdateBiad = lastUpdateBiad;
	}

	/**
	 * A setter without the set prefix; it overwrites the flag, which defaults to false.
	 */
	public void hideEmptyColumns(boolean hideEmptyColumns) {
		this.hideEmptyColumns = hideEmptyColumns;
	}
}
