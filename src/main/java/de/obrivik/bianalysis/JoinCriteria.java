/*
 * Holds the identifiers of a leading and a secondary dimension for a join, plus their resolved
 * Dimension objects, which Jackson leaves out of JSON.
 */
package de.obrivik.bianalysis;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Dimension;

public class JoinCriteria {
	public Identifier leadingRolePlayingDimensionId;
	public Identifier secondaryRolePlayingDimensionId;
	@JsonIgnore
	public Dimension leadingDimension;
	@JsonIgnore
	public Dimension secondaryDimension;
}
