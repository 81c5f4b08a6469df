/*
 * Maps a JSON fact table entry that owns dimensions and measures, and turns it into an upsert row.
 * setDimensions and setMeasures set this fact as each child's back-link, and the children read
 * fact.id into their facttable_id columns. The children's builders therefore depend on this
 * object's id.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.obrivik.bianalysis.metadata.UpsertStringBuilder;

import java.util.List;

@JsonPropertyOrder({"id", "default_release", "caption", "sachgebiettid", "facttable", "conformed_dimensions", "dimensions", "measures"})
public class MetaFact extends MetaObject {
    private Integer sachgebiettid;

    private String facttable;

    private List<MetaDimension> dimensions;

    private List<MetaMeasure> measures;

    public MetaFact() {
        super("facttable");
    }

    @Override
    public UpsertStringBuilder getUpsertBuilder() {
        // A null sachgebiettid becomes SQL null. A null description becomes SQL null too, whereas
        // dimensions write '' in that case.
        return super.getUpsert().withIntCol("sachgebiettid", sachgebiettid)
                .withStringCol("tablename", facttable)
                .withStringCol("description", super.getDescription());
    }

    public Integer getSachgebiettid() {
        return sachgebiettid;
    }

    public void setSachgebiettid(Integer sachgebiettid) {
        this.sachgebiettid = sachgebiettid;
    }

    public String getFacttable() {
        return facttable;
    }

    public void setFacttable(String facttable) {
        this.facttable = facttable;
    }

    public List<MetaDimension> getDimensions() {
        return dimensions;
    }

    // The children must be linked through this setter: MetaDimension.getUpsertBuilder reads
    // fact.id. A null list throws NullPointerException.
    public void setDimensions(List<MetaDimension> dimensions) {
        // set fact for all dimensions
        for (MetaDimension metaDimension : dimensions) {
            metaDimension.setFact(this);
        }
        this.dimensions = dimensions;
    }

    public List<MetaMeasure> getMeasures() {
        return measures;
    }

    // A null list throws NullPointerException. Measures tolerate a missing fact and write SQL null
    // instead.
    public void setMeasures(List<MetaMeasure> measures) {
        // set fact for all measures
        for (MetaMeasure metaMeasure : measures) {
            metaMeasure.setFact(this);
        }
        this.measures = measures;
    }

    @Override
    public @JsonIgnore String getDocIdentifier() {
        return facttable;
    }
}
