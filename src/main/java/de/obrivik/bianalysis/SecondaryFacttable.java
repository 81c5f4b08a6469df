/*
 * Holds a secondary fact table reference: id, join criteria, measure ids and join string are
 * serialized by Jackson, while the resolved fact table, measures and attributes-not-in-grain list
 * are excluded.
 */
package de.obrivik.bianalysis;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Measure;

import java.util.ArrayList;
import java.util.List;

public class SecondaryFacttable {

    public Identifier factId;
    public List<JoinCriteria> joinCriterias;
    public List<Identifier> measureIds;

    public String join;
    @JsonIgnore
    public FactTable factTable;
    @JsonIgnore
    public List<Measure> measures;
    @JsonIgnore
    public List<String> attributesNotInGrain = new ArrayList<String>();

}
