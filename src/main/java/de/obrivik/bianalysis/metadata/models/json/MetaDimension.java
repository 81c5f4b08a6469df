/*
 * Maps a JSON dimension entry that links a fact table to a dimension table, and turns it into a
 * row for the upsert builder. A MetaFact sets the owning fact through setDimensions, and
 * setAttributes points each attribute back at this dimension. When a conformed dimension is set,
 * getUpsertBuilder builds its own base columns and fills each blank local value from that
 * dimension. Without one, it extends the builder from MetaObject.getUpsert. getUpsertBuilder reads
 * fact.id, so the fact must be set first unless the dimension is flagged conformed.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.metadata.UpsertStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * NON_DEFAULT leaves out values equal to those of a freshly constructed instance, such as false
 * flags and unset references, when writing JSON.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonPropertyOrder({"id", "default_release", "position", "ref_to", "caption", "description", "dimension", "is_restricted", "is_historical", "fact_column", "alias", "id_column", "attributes"})
public class MetaDimension extends MetaObject {

    @JsonProperty("ref_to")
    private String refTo;
    private String dimension;
    @JsonProperty("fact_column")
    private String factColumn;
    private String alias;
    @JsonProperty("id_column")
    private String idColumn;

    private List<MetaDimensionAttribute> attributes;

    @JsonProperty("is_historical")
    private boolean isHistorical;

    @JsonProperty("is_restricted")
    private boolean isRestricted;

    @JsonProperty("is_hidden")
    private boolean isHidden;

    @JsonProperty("attributes_sql")
    private String attributesSql;

    // Back-link set by MetaFact.setDimensions. It is ignored in JSON because the fact already
    // lists its dimensions, and writing it would loop back.
    @JsonIgnore
    private MetaFact fact;

    private Integer position;

    // ##############################################
    // CALCULATED
    // ##############################################
    @JsonIgnore
    private boolean isConformed = false;
    // When non-null, getUpsertBuilder takes the fallback path, and getDocIdentifier delegates to
    // this dimension.
    @JsonIgnore
    private MetaDimension conformedDimension;

    public MetaDimension() {
        super("dimension");
    }

    public void setConformedDimension(MetaDimension dimension) {
        this.conformedDimension = dimension;
    }

    @Override
    public UpsertStringBuilder getUpsertBuilder() {
        // A dimension flagged conformed writes facttable_id as SQL null without touching fact. Any
        // other dimension needs fact set, or this line throws NullPointerException.
        Identifier factId = this.isConformed ? null : fact.id;
        UpsertStringBuilder builder;

        if (conformedDimension == null) {
            // Flags are written as the quoted text 'true' or 'false', not as SQL booleans. A null
            // position becomes SQL null.
            builder = super.getUpsert().withIdCol("facttable_id", factId)
                    .withStringCol("joincolumn", this.factColumn)
                    .withStringCol("alias", this.alias)
                    .withStringCol("is_historical", String.valueOf(isHistorical))
                    .withStringCol("is_restricted", String.valueOf(isRestricted))
                    .withStringCol("tablename", dimension)
                    .withStringCol("id_column", idColumn)
                    .withIntCol("position", position)
                    .withStringCol("is_hidden", String.valueOf(isHidden));
        } else {
            // Builds the base columns directly on the metadata schema instead of calling
            // getUpsert, and then adds the fallback-resolved columns.
            builder = new UpsertStringBuilder().forTable("metadata", sourceTable)
                    .withStringCol("namespace", namespace)
                    .withIdCol("id", id)
                    .withStringCol("default_release", defaultRelease);
            builder = builder.withIdCol("facttable_id", factId);
            // Text fields use the local value when it is non-blank and otherwise the conformed
            // dimension's value, which may itself be null and then gives SQL null.
            if (idColumn != null && !idColumn.isBlank()) {
                builder = builder.withStringCol("id_column", idColumn);
            } else {
                builder = builder.withStringCol("id_column", conformedDimension.getIdColumn());
            }

            // A null local position falls back to the conformed one. If that is also null,
            // withIntCol writes SQL null.
            if (position != null) {
                builder = builder.withIntCol("position", position);
            } else {
                builder = builder.withIntCol("position", conformedDimension.getPosition());
            }

            if (caption != null && !caption.isBlank()) {
                builder = builder.withStringCol("caption", caption);
            } else {
                builder = builder.withStringCol("caption", conformedDimension.getCaption());
            }

            if (factColumn != null && !factColumn.isBlank()) {
                builder = builder.withStringCol("joincolumn", this.factColumn);
            } else {
                builder = builder.withStringCol("joincolumn", this.conformedDimension.getFactColumn());
            }

            if (alias != null && !alias.isBlank()) {
                builder = builder.withStringCol("alias", this.alias);
            }  else {
                builder = builder.withStringCol("alias", this.conformedDimension.getAlias());
            }

            // Only a local true wins. A local false takes the conformed dimension's flag, so it
            // cannot override a conformed true.
            if (isHidden) {
                builder = builder.withStringCol("is_hidden", String.valueOf(this.isHidden));
            }  else {
                builder = builder.withStringCol("is_hidden", String.valueOf(this.conformedDimension.isHidden));
            }


            if (isHistorical) {
                builder = builder.withStringCol("is_historical", String.valueOf(this.isHistorical));
            }  else {
                builder = builder.withStringCol("is_historical", String.valueOf(this.conformedDimension.isHistorical));
            }

            if (dimension != null && !dimension.isBlank()) {
                builder = builder.withStringCol("tablename", this.dimension);
            } else {
                builder = builder.withStringCol("tablename", this.conformedDimension.getDimension());
            }

            // is_restricted has no fallback and always comes from this dimension.
            builder = builder.withStringCol("is_restricted", String.valueOf(isRestricted));

            // Records the id of the conformed dimension this row falls back to.
            builder = builder.withIdCol("conformed", this.conformedDimension.id);
        }

        // Applies to both paths. With no text anywhere the column gets the empty literal '' rather
        // than SQL null.
        if (description != null && !description.isBlank()) {
            builder = builder.withStringCol("description", description);
        } else if (conformedDimension != null){
            builder = builder.withStringCol("description", conformedDimension.getDescription());
        } else {
            builder = builder.withStringCol("description", "");
        }

        return builder;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getRefTo() {
        return refTo;
    }

    public void setRefTo(String refTo) {
        this.refTo = refTo;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // The empty list for a null field is a fresh list that is not stored, so adding to it does not
    // change the dimension; use addAttribute instead.
    public List<MetaDimensionAttribute> getAttributes() {
        if (attributes == null) {
            return new ArrayList<>();
        }
        return attributes;
    }

    // Each attribute gets this dimension as its back-link before the list is stored. A null list
    // throws NullPointerException.
    public void setAttributes(List<MetaDimensionAttribute> attributes) {
        for (MetaDimensionAttribute metaDimensionAttribute : attributes) {
            metaDimensionAttribute.setDimension(this);
        }
        this.attributes = attributes;
    }

    public MetaFact getFact() {
        return fact;
    }

    public void setFact(MetaFact fact) {
        this.fact = fact;
    }

    @JsonIgnore
    public boolean isConformed() {
        return isConformed;
    }

    @JsonIgnore
    public void setConformed(boolean isConformed) {
        this.isConformed = isConformed;
    }

    public MetaDimension getConformedDimension() {
        return conformedDimension;
    }

    public String getFactColumn() {
        return factColumn;
    }

    public void setFactColumn(String factColumn) {
        this.factColumn = factColumn;
    }

    // Unlike setAttributes, this does not set the attribute's dimension back-link.
    public void addAttribute(MetaDimensionAttribute metaDimensionAttribute) {
        if (this.attributes == null) this.attributes = new ArrayList<>();
        this.attributes.add(metaDimensionAttribute);
    }

    @Override
    @JsonIgnore
    public String getDocIdentifier() {
        // A dimension that falls back to a conformed one shares that dimension's identifier;
        // otherwise the dimension table name is used.
        if (conformedDimension != null) return conformedDimension.getDocIdentifier();
        return dimension;
    }

    @JsonIgnore
    public boolean isHistorical() {
        return isHistorical;
    }

    @JsonIgnore
    public void setHistorical(boolean isHistorical) {
        this.isHistorical = isHistorical;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public void setIdColumn(String idColumn) {
        this.idColumn = idColumn;
    }

    @JsonIgnore
    public String getAttributesSql() {
        return attributesSql;
    }

    @JsonIgnore
    public void setAttributesSql(String attributesSql) {
        this.attributesSql = attributesSql;
    }

    @JsonIgnore
    public boolean isHidden() {
        return isHidden;
    }

    @JsonIgnore
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @JsonIgnore
    public boolean isRestricted() {
        return isRestricted;
    }

    @JsonIgnore
    public void setRestricted(boolean isRestricted) {
        this.isRestricted = isRestricted;
    }
}
