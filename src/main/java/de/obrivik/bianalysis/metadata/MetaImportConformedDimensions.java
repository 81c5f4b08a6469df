/*
 * Reads the conformed_dimensions list, marks each dimension as conformed, links attributes to
 * their dimension and collects both into allMetaObj. It then stamps this file's namespace on every
 * collected object and its id.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.obrivik.bianalysis.metadata.models.json.MetaDimension;
import de.obrivik.bianalysis.metadata.models.json.MetaDimensionAttribute;
import de.obrivik.bianalysis.metadata.models.json.MetaObject;

import java.util.ArrayList;
import java.util.List;

public class MetaImportConformedDimensions extends MetaJson {

    @JsonProperty("conformed_dimensions")
    public List<MetaDimension> conformedDimensions = new ArrayList<>();

    @Override
    public void init() {
        this.allMetaObj = new ArrayList<>();
        for (MetaDimension metaDimension : this.conformedDimensions) {
            metaDimension.setConformed(true);
            this.allMetaObj.add(metaDimension);
            for (MetaDimensionAttribute attr : metaDimension.getAttributes()) {
                attr.setDimension(metaDimension);
                this.allMetaObj.add(attr);
            }
        }

        // set namespace
        for (MetaObject metaObject : this.allMetaObj) {
            metaObject.setNamespace(namespace);

            if (metaObject.getId() != null) {
                // Only the id's namespace field changes; composedId keeps its own prefix, so
                // equals and hashCode stay unaffected.
                metaObject.getId().namespace = namespace;
            }
        }
    }
}
