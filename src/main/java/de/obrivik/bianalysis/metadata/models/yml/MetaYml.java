/*
 * Top-level YAML document holding a version number and a list of models, with unknown keys
 * ignored.
 */
package de.obrivik.bianalysis.metadata.models.yml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaYml {
    
    private int version;
    private List<MetaYmlModel> models;
    
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public List<MetaYmlModel> getModels() {
        // When no models are set, a new empty list is returned each time, so items added to it are
        // not kept.
        if(models == null) {
            return new ArrayList<>();
        }
        return models;
    }
    public void setModels(List<MetaYmlModel> models) {
        this.models = models;
    }
}
