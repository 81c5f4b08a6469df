/*
 * Holds a report mask's client id, column captions and legend as given to the constructor; the two
 * getters with arguments answer the stored captions and legend whatever arguments they get.
 */
package de.obrivik.common;

import de.obrivik.rest.model.Legend;

import java.text.ParseException;
import java.util.List;

/**
 * A legacy report mask: its client (Mandant), the column captions and the legend.
 */
public class Maske {
	private String mandantenId;
	private List<String> headerCaptions;
	private Legend legend;

	public Maske(String mandantenId, List<String> headerCaptions, Legend legend) {
		this.mandantenId = mandantenId;
		this.headerCaptions = headerCaptions;
		this.legend = legend;
	}

	public String getMandantenId() {
		return mandantenId;
	}

	public List<String> getHeaderCaptionList(String mandantenId, boolean withLineBreaks) {
		return headerCaptions;
	}

	public Legend getSplitLegend(String userName) throws ParseException {
		return legend;
	}
}
