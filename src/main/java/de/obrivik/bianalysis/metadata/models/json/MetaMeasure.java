/*
 * Maps a JSON measure, a fact column with an aggregation, and turns it into an upsert row.
 * MetaFact.setMeasures sets the owning fact. getUpsertBuilder reads the fact's id and the optional
 * filter's id, and each becomes SQL null when absent.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.obrivik.bianalysis.metadata.UpsertStringBuilder;
import de.obrivik.rest.model.ColumnType;

@JsonPropertyOrder({"id", "default_release"})
public class MetaMeasure extends MetaObject {

    private String factcolumn;
    private String aggregation;
    private ColumnType type;
    private MetaMeasureFilter filter;
    // Back-link set by MetaFact.setMeasures. It is ignored in JSON because the fact already lists
    // its measures.
    @JsonIgnore
    private MetaFact fact;

    public MetaMeasure() {
        super("measure");
    }

    @Override
    public UpsertStringBuilder getUpsertBuilder() {
        // Null fact or filter references become SQL null instead of throwing. A null description
        // also gives SQL null.
        return super.getUpsert().withIdCol("facttable_id", fact != null ? fact.id : null)
                .withIdCol("measure_filter_id", filter != null ? filter.id : null)
                .withStringCol("columnname", factcolumn)
                .withStringCol("aggregation_type", aggregation)
                .withStringCol("description", description)
                .withStringCol("measure_type", type, ColumnType.IntegerColumn);
    }

    public String getFactcolumn() {
        return factcolumn;
    }

    public void setFactcolumn(String factcolumn) {
        this.factcolumn = factcolumn;
    }

    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }

    public ColumnType getType() {
        return type;
    }

    public void setType(ColumnType type) {
        this.type = type;
    }

    public MetaMeasureFilter getFilter() {
        return filter;
    }

    public void setFilter(MetaMeasureFilter filter) {
        this.filter = filter;
    }

    public MetaFact getFact() {
        return fact;
    }

    public void setFact(MetaFact fact) {
        this.fact = fact;
    }

    @Override
    public @JsonIgnore String getDocIdentifier() {
        // The identifier is the bare fact column name, with no fact table prefix.
        return factcolumn;
    }
}
