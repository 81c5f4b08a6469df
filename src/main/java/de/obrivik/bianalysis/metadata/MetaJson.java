/*
 * Base for loaded metadata files: each subclass fills allMetaObj in init, and the accessors here
 * read from that list, so they depend on init having run first.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.metadata.models.json.MetaObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public abstract class MetaJson {
    public String namespace;

    @JsonIgnore
    protected File file;

    /**
     * Stays null until a subclass's init assigns it.
     */
    @JsonIgnore
    protected List<MetaObject> allMetaObj;

    @JsonIgnore
    public abstract void init();

    @JsonIgnore
    public File getFile() {
        return this.file;
    }

    @JsonIgnore
    public List<MetaObject> getMetaObjects() {
        return allMetaObj;
    }

    @JsonIgnore
    public void setFile(File file) {
        this.file = file;
    }

    @JsonIgnore
    public List<Identifier> getIds() {
        // Skips objects without an id and ids whose text failed to parse, since an invalid
        // Identifier keeps composedId null.
        return getMetaObjects()
                .stream()
                .map(o -> o.getId())
                .filter(i -> i != null && i.composedId != null)
                .collect(Collectors.toList());
    }

    @JsonIgnore
    public void setNamespaceToMetaObjects() {
        for (MetaObject metaObject : this.allMetaObj) {
            metaObject.setNamespace(namespace);

            // Sets only the namespace field of the id; composedId, and with it id equality, is
            // unchanged.
            if (metaObject.getId() != null) {
                metaObject.getId().namespace = namespace;
            }
        }
    }
}
