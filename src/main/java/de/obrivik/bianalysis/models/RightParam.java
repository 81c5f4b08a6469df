package de.obrivik.bianalysis.models;

/**
 * Parameters of a BI analysis right; each holds a comma-separated list: TOPIC_AREA of Sachgebiet
 * tids, TOPIC of fact table ids, ORGUNIT of orgunit lids, PROJECT one value (2: no restriction).
 */
public enum RightParam {
	TOPIC_AREA("bianalysis.topic_area"),
	TOPIC("bianalysis.topic"),
	ORGUNIT("bianalysis.orgunit"),
	PROJECT("bianalysis.project");

	private final String string;

	RightParam(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
