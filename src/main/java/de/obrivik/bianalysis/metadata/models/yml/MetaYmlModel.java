/*
 * Jackson binds a dbt schema model to this class, and unknown keys are ignored.
 */
package de.obrivik.bianalysis.metadata.models.yml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A model of a dbt schema .yml file; only its name, description and columns are read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaYmlModel {

    private String name;
    private String description;
    private List<MetaYmlModelColumns> columns;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * When the yml has no columns key, a new empty list is returned on each call, so loops need no
     * null check; additions to that list are not stored.
     */
    public List<MetaYmlModelColumns> getColumns() {
        if(columns == null) {
            return new ArrayList<>();
        }
        return columns;
    }
    public void setColumns(List<MetaYmlModelColumns> columns) {
        this.columns = columns;
    }
}
