package de.obrivik.rest.model;

/**
 * How the client shows a result.
 */
public enum ResultType {
	FlatTable, DrilldownTableObriVikStyle, DrilldownTableGroupable
}
