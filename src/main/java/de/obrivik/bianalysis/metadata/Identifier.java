package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonSerialize(using = IdentifierSerializer.class)
public class Identifier {
    private static final String ID_SEPARATOR = ":";

    @JsonIgnore
    public Integer value;
    @JsonIgnore
    public String namespace;
    public String composedId;

    /**
     * A null, blank or non-letter/underscore namespace, or a missing or non-numeric value, leaves
     * every field null. For example, "dim_x:12" gives namespace "dim_x", value 12 and composedId
     * "dim_x:12".
     */
    public Identifier(String composedId) {
        if (composedId == null || composedId.isBlank()) {
            return;
        }

        var result = composedId.split(ID_SEPARATOR);
        // check if the id is in a valid format
        if (!result[0].matches("^[a-zA-Z_]+$") || result.length < 2 || !result[1].matches("^[0-9]+$")) return;

        this.composedId = composedId;
        this.namespace = result[0];
        this.value = Integer.valueOf(result[1]);
    }

    public Identifier(Identifier id) {
        this.value = id.value;
        this.namespace = id.namespace;
        this.composedId = id.composedId;
    }

    // automatic ID generator
    @JsonIgnore
    public static Identifier getNewIdentifierValue(List<Identifier> list, String namespace) {
        // get a list of all values
        List<Integer> values = list.stream().filter(i -> i.value != null).map(i -> i.value).collect(Collectors.toList());

        // next ID
        Integer value;
        if (values.isEmpty()) {
            value = 1;
        } else {
            // Values from every namespace in the list count, not only the given one. For example,
            // "a:3" and "b:7" give "<namespace>:8". Ids without a value are ignored, and an empty
            // list starts at 1.
            value = Collections.max(values) + 1;
        }

        return new Identifier(namespace + ID_SEPARATOR + value);
    }

    @JsonIgnore
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Identifier)) return false;
        Identifier id = (Identifier) obj;
        // Equality and hashCode use only composedId.
        return Objects.equals(id.composedId, this.composedId);
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        return Objects.hashCode(composedId);
    }

    @Override
    public String toString() {
        return this.composedId;
    }
}
