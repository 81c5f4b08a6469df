package de.obrivik.bianalysis.metadata.models.yml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A column of a dbt model; only its name and description are read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaYmlModelColumns {

    private String name;
    private String description;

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
}
