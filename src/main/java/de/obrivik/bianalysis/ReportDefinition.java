/*
 * Describes a report request: the fact table, row and column attribute IDs, measures, filters,
 * secondary fact tables and whether empty columns are hidden. The copy constructor shares list
 * references with its source instead of copying them. toTotalsDefinition builds on it to keep the
 * row attributes and clear the column attributes.
 */
package de.obrivik.bianalysis;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.service.DbMetaAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportDefinition {
    
    public Identifier factTableId;
    public List<Identifier> leftDimensionAttributeIds;
    public List<Identifier> topDimensionAttributeIds;
    public List<Identifier> measureIds;
    public List<Filter> filters;
    public List<SecondaryFacttable> secondaryFacttables;
    public boolean hideEmptyColumns;

    /**
     * secondaryFacttables stays null here, unlike the other lists.
     */
    public ReportDefinition() {
        this.leftDimensionAttributeIds = new ArrayList<>();
        this.topDimensionAttributeIds = new ArrayList<>();
        this.measureIds = new ArrayList<>();
        this.filters = new ArrayList<>();
        this.hideEmptyColumns = false;
    }

    /**
     * Copy some values, but have leftDimensionAttributeIds as an empty list
     */
    public ReportDefinition(ReportDefinition definition) {
        // The lists assigned below are the same instances as the source's, so changes to one
        // definition's lists show in the other.
        this.factTableId = definition.factTableId;
        this.topDimensionAttributeIds = definition.topDimensionAttributeIds;
        this.measureIds = definition.measureIds;
        this.filters = definition.filters;
        this.leftDimensionAttributeIds = new ArrayList<>();
        this.hideEmptyColumns = definition.hideEmptyColumns;
        this.secondaryFacttables = definition.secondaryFacttables;
    }

    /**
     * Uses the factTableId argument rather than this.factTableId.
     */
    public ReportMetadata getReportMetadata(DbMetaAdapter dbAdapter, Identifier factTableId) {
        return new ReportMetadata(this, factTableId, dbAdapter);
    }

    /**
     * The result shares this definition's row-attribute list and gets a new, empty
     * column-attribute list.
     */
    public ReportDefinition toTotalsDefinition() {
        ReportDefinition def = new ReportDefinition(this);
        def.leftDimensionAttributeIds = this.leftDimensionAttributeIds;
        // leave topDimensionAttributeIds empty
        def.topDimensionAttributeIds = new ArrayList<>();
        return def;
    }
    
}
