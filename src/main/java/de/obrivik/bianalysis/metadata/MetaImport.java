/*
 * Links the facts of one metadata import to a separately supplied list of conformed dimensions,
 * and gathers every fact, dimension, attribute, measure and resolved filter into allMetaObj.
 * setConformedDimensions has to run before init, because init resolves dimension and attribute
 * references against that list and resolves measure filters against keysForMeasureFilter, which
 * that setter seeds. Any reference that cannot be resolved aborts init with
 * FaultyMetadataException.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.metadata.models.json.MetaDimension;
import de.obrivik.bianalysis.metadata.models.json.MetaDimensionAttribute;
import de.obrivik.bianalysis.metadata.models.json.MetaFact;
import de.obrivik.bianalysis.metadata.models.json.MetaMeasure;
import de.obrivik.bianalysis.metadata.models.json.MetaMeasureFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetaImport extends MetaJson {

    public List<MetaFact> facts = new ArrayList<>();
    private static Logger log = Logger.getLogger(MetaImport.class);

    /**
     * Filled from the conformed dimensions first and then, during init, from each fact dimension,
     * so a fact attribute with the same key replaces the conformed one.
     */
    @JsonIgnore
    private Map<String, MetaDimensionAttribute> keysForMeasureFilter = new HashMap<>();

    @JsonIgnore
    public List<MetaDimension> conformedDimensions = new ArrayList<>();

    /**
     * Also points each conformed attribute back to its dimension and registers it as a measure
     * filter target; passing null stores null and registers nothing.
     */
    @JsonIgnore
    public void setConformedDimensions(List<MetaDimension> conformedDimensions) {
        this.conformedDimensions = conformedDimensions;
        if (this.conformedDimensions != null) {
            for (MetaDimension dim : this.conformedDimensions) {
                for (MetaDimensionAttribute attr : dim.getAttributes()) {
                    attr.setDimension(dim);
                    keysForMeasureFilter.put(dim.getDimension() + "." + attr.getDimColumn(), attr);
                }
            }
        }
    }

    @Override
    @JsonIgnore
    public void init() {
        // Rebuilt from scratch on each call, but keysForMeasureFilter is not cleared, so keys
        // registered by earlier calls stay resolvable.
        this.allMetaObj = new ArrayList<>();
        // collect all meta objects
        for (MetaFact fact : this.facts) {
            allMetaObj.add(fact);

            for (MetaDimension dim : fact.getDimensions()) {
                allMetaObj.add(dim);

                // referenced dimension
                if (dim.getRefTo() != null && !dim.getRefTo().isEmpty()) {
                    // find the referenced dimension
                    MetaDimension conformedDim = findByRef(dim);
                    // The lookup throws if no conformed dimension carries that name, so
                    // conformedDimension is only set here to a resolved dimension.
                    dim.setConformedDimension(conformedDim);
                }

                for (MetaDimensionAttribute attr : dim.getAttributes()) {
                    allMetaObj.add(attr);
                    // Attribute referencing a conformed dimension attribute
                    if (attr.getRefTo() != null && !attr.getRefTo().isEmpty()) {
                        // An attribute with ref_to needs its dimension to have ref_to as well,
                        // since the target attribute is looked up inside that conformed dimension.
                        MetaDimension confDimension = dim.getConformedDimension();
                        if (confDimension == null) {
                            throw new FaultyMetadataException("The attribute with the id: '" + attr.getId() + "' references a conformed attribute '" + attr.getRefTo() + "' but the dimension " + dim.getId() + " is missing a ref_to");
                        }
                        String dimTable = confDimension.getDimension();
                        MetaDimensionAttribute refAttribute = findByRefAttr(dimTable, attr);
                        attr.setConformedDimensionAttribute(refAttribute);
                    }
                    // Registered while iterating, so a measure filter can reach attributes of this
                    // fact and of earlier facts, but not of facts listed later.
                    keysForMeasureFilter.put(dim.getDimension() + "." + attr.getDimColumn(), attr);
                }
            }
            if (fact.getMeasures() != null) {
                for (MetaMeasure measure : fact.getMeasures()) {

                    allMetaObj.add(measure);

                    /**
                     * The dimensionRef of a measure filter is looked up in keysForMeasureFilter,
                     * whose keys are the dimension name + "." + the attribute column name.
                     */
                    MetaMeasureFilter filter = measure.getFilter();
                    // A measure without a filter is still kept in allMetaObj.
                    if (filter == null) continue;

                    // dimensionRef wins over factColumnRef, and a filter with neither set is left
                    // out of allMetaObj.
                    if (filter.getDimensionRef() != null && (!filter.getDimensionRef().isBlank())) {
                        MetaDimensionAttribute attr = keysForMeasureFilter.get(filter.getDimensionRef());
                        if (attr == null) {
                            throw new FaultyMetadataException("Could not resolve dimensionRef '" + filter.getDimensionRef() + "' (" + fileName() + " -> " + fact.getFacttable() + ")");
                        }
                        filter.setAttribute(attr);
                        allMetaObj.add(filter);
                    } else if (filter.getFactColumnRef() != null && !filter.getFactColumnRef().isBlank()) {
                        allMetaObj.add(filter);
                    }
                }
            }
        }
    }

    /**
     * Searches the conformed dimensions named dimensionTable for an attribute whose column equals
     * the attribute's ref_to; attributes without a column are skipped. The break leaves only the
     * inner loop, so if several conformed dimensions share the name, a match in a later one
     * replaces an earlier one.
     */
    private MetaDimensionAttribute findByRefAttr(String dimensionTable, MetaDimensionAttribute attribute) {
        String attributeColumn = attribute.getRefTo();
        MetaDimensionAttribute confAttr = null;
        for (MetaDimension confDim : this.conformedDimensions) {
            if (!dimensionTable.equals(confDim.getDimension())) continue;
            for (MetaDimensionAttribute attr : confDim.getAttributes()) {
                if (attr.getDimColumn() == null) {
                    continue;
                }
                if (attr.getDimColumn().equals(attributeColumn)) {
                    confAttr = attr;
                    break;
                }
            }
        }
        if (confAttr == null) {
            throw new FaultyMetadataException("Could not resolve attribute reference '" + attributeColumn + "' (" + fileName() + " -> " + attribute.getDimension().getFact().getFacttable() + " -> " + attribute.getDimension().getRefTo() + ")");
        }
        return confAttr;
    }

    @JsonIgnore
    private MetaDimension findByRef(MetaDimension dim) {
        String refTo = dim.getRefTo();
        // search the real dimension (conformed dimension)

        MetaDimension resolvedRefTo = null;
        for (MetaDimension dimConf : conformedDimensions) {
            if (dimConf.getDimension() == null) {
                log.error("Missing dimension attribute for " + dimConf.getCaption());
                continue;
            }
            if (dimConf.getDimension().equals(refTo)) {
                resolvedRefTo = dimConf;
                break;
            }
        }

        if (resolvedRefTo == null) {
            throw new FaultyMetadataException("Could not resolve dimension reference '" + refTo + "' (" + fileName() + " -> " + dim.getFact().getFacttable() + ")");
        }
        return resolvedRefTo;
    }

    // metadata loaded from strings has no file
    private String fileName() {
        // Gives null when there is no file, which then reads as "null" in the error messages.
        return file != null ? file.getName() : null;
    }
}
