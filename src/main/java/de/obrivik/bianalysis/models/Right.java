package de.obrivik.bianalysis.models;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Rights of the BI analysis, by their key in the user's rights map (the same names as in His1Rights).
 */
public enum Right {
	CREATE_ANALYSIS("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS"),
	VIEW_REPORT("RIGHT_CS_BIA_ANALYSIS_VIEW_ANALYSIS_TABLE"),
	VIEW_ANALYSIS_EMBEDDED("RIGHT_CS_BIA_ANALYSIS_VIEW_ANALYSIS_EMBEDDED");

	private final String string;

	Right(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public static String getPrintableRights(Right... rights) {
		return Arrays.stream(rights).map(Right::getString).collect(Collectors.joining(", "));
	}
}
