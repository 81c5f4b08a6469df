/*
 * Holds a measure filter read from JSON and turns it into an upsert for the measure_filter table.
 * The filter has a list of included values, a list of excluded values, and a reference to either a
 * dimension attribute or a fact column. getUpsertBuilder builds on the base upsert and adds both
 * value lists, each joined into a single string. It then adds the dimension attribute id or the
 * fact column, with the dimension reference taking precedence. The attribute is not read from
 * JSON, so it must be set before getUpsertBuilder runs whenever dimensionRef is set.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.obrivik.bianalysis.metadata.UpsertStringBuilder;

import java.util.List;

@JsonPropertyOrder({"id", "default_release"})
public class MetaMeasureFilter extends MetaObject {
    private String dimensionRef;
    private String factColumnRef;
    // A lone JSON string is accepted here and read as a one-element list, and the same applies to
    // excluded.
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private List<String> included;
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private List<String> excluded;

    // getUpsertBuilder reads attribute.id whenever dimensionRef is non-null, so a null attribute
    // at that point throws a NullPointerException.
    @JsonIgnore
    private MetaDimensionAttribute attribute;

    public MetaMeasureFilter() {
        // The base class uses this name as the target table in getUpsert.
        super("measure_filter");
    }

    @Override
    public UpsertStringBuilder getUpsertBuilder() {
        UpsertStringBuilder upsert = super.getUpsert();
        upsert.withStringCol("included_values", concatValues(included));
        upsert.withStringCol("excluded_values", concatValues(excluded));
        // If both references are null, neither column is added.
        if (dimensionRef != null)
            upsert.withIdCol("dimension_attribute_id", attribute.id);
        else if (factColumnRef != null)
            upsert.withStringCol("fact_column_filter", factColumnRef);
        return upsert;
    }

    // Wraps each value in doubled single quotes and separates values with a comma and a space, so
    // ["a","b"] gives ''a'', ''b''. The loop stops one short of the end so that no separator
    // trails the last value.
    private static String concatValues(List<String> values) {
        // A null or empty list yields null rather than an empty string.
        if (values == null || values.isEmpty())
            return null;
        String result = "";
        int size = values.size();
        for (int i = 0; i < size - 1; i++) {
            result += "''" + values.get(i) + "'', ";
        }
        result += "''" + values.get(size - 1) + "''";
        return result;
    }

    public String getDimensionRef() {
        return dimensionRef;
    }

    public void setDimensionRef(String dimensionRef) {
        this.dimensionRef = dimensionRef;
    }

    public List<String> getIncluded() {
        return included;
    }

    public void setIncluded(List<String> included) {
        this.included = included;
    }

    public List<String> getExcluded() {
        return excluded;
    }

    public void setExcluded(List<String> excluded) {
        this.excluded = excluded;
    }

    public MetaDimensionAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(MetaDimensionAttribute attribute) {
        this.attribute = attribute;
    }

    // Taken out of JSON output by @JsonIgnore.
    @Override
    @JsonIgnore
    public String getDocIdentifier() {
        return "";
    }

    public String getFactColumnRef() {
        return factColumnRef;
    }

    public void setFactColumnRef(String factColumnRef) {
        this.factColumnRef = factColumnRef;
    }

}
