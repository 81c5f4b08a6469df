/*
 * Maps a JSON dimension attribute, a column of a dimension table, and turns it into a row for the
 * upsert builder. MetaDimension.setAttributes sets the owning dimension. A referenced conformed
 * attribute, when set, supplies a value for each local field that is blank. Both paths in
 * getUpsertBuilder read dimension.id, so the dimension must be set before building.
 * getDocIdentifier needs the referenced attribute whenever refTo is set.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.metadata.UpsertStringBuilder;
import de.obrivik.bianalysis.models.CriteriaGroup;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonPropertyOrder({"id", "default_release", "position", "caption", "criteria_group", "dim_column", "sort_order_column", "ref_to", "description", "fact_column"})
public class MetaDimensionAttribute extends MetaObject {

    @JsonProperty("dim_column")
    private String dimColumn;

    @JsonProperty("sort_order_column")
    private String sortOrderColumn;

    @JsonProperty("hierarchical_filter")
    private boolean hierarchicalFilter;

    private Integer position;

    // Back-link set by MetaDimension.setAttributes. It is ignored in JSON because the dimension
    // already lists its attributes.
    @JsonIgnore
    private MetaDimension dimension;


    // Set by either setConformedDimensionAttribute or setConfDimAttrRef; both write this field.
    // When non-null, getUpsertBuilder takes the fallback path.
    @JsonIgnore
    private MetaDimensionAttribute confDimAttrRef;

    // Name of a referenced conformed attribute. When it is non-null, getDocIdentifier requires
    // confDimAttrRef.
    @JsonProperty("ref_to")
    private String refTo;

    @JsonProperty("filter_selection")
    private String filterSelection;

    @JsonProperty("is_hidden")
    private boolean isHidden;

    @JsonProperty("criteria_groups")
    private List<CriteriaGroup> criteriaGroups;

    public MetaDimensionAttribute() {
        super("dimension_attribute");
    }

    // Creates an attribute that refers to another one by name, through refTo.
    public MetaDimensionAttribute(String attrColumn){
        super("dimension_attribute");
        this.refTo = attrColumn;
    }

    public void setConformedDimensionAttribute(MetaDimensionAttribute attribute) {
        this.confDimAttrRef = attribute;
    }

    @Override
    public UpsertStringBuilder getUpsertBuilder() {
        UpsertStringBuilder builder;

        if (confDimAttrRef == null) {
         // Criteria groups become a jsonb literal, or SQL NULL when absent or empty. A blank
         // filter selection becomes show_existing_only.
         builder = super.getUpsert().withIdCol("dimension_id", dimension.id)
                .withStringCol("columnname", dimColumn)
                .withCriteriaGroup("criteria_groups", criteriaGroups)
                .withStringCol("sort_order_column", sortOrderColumn)
                .withStringCol("filter_selection", getFilterSelectionWithDefault())
                .withIntCol("position", position)
                .withStringCol("is_hidden", String.valueOf(isHidden));
        } else {

            // Builds the base columns directly on the metadata schema, then resolves each field
            // against the referenced attribute.
            builder = new UpsertStringBuilder().forTable("metadata", sourceTable)
                    .withStringCol("namespace", namespace)
                    .withIdCol("id", id)
                    .withStringCol("default_release", defaultRelease);

            // Only a local true wins; a local false takes the referenced attribute's flag.
            if (isHidden) {
                builder = builder.withStringCol("is_hidden", String.valueOf(this.isHidden));
            } else {
                builder = builder.withStringCol("is_hidden", String.valueOf(this.confDimAttrRef.isHidden));
            }

            // A null local position falls back to the referenced one. If that is also null, the
            // column gets SQL null.
            if (position != null) {
                builder = builder.withIntCol("position", position);
            } else {
                builder = builder.withIntCol("position", this.confDimAttrRef.getPosition());
            }

            if (this.getCaption() != null && !this.getCaption().isBlank()) {
                builder = builder.withStringCol("caption", caption);
            } else {
                builder = builder.withStringCol("caption", this.confDimAttrRef.getCaption());
            }

            if (this.getDimColumn() != null && !this.getDimColumn().isBlank()) {
                builder = builder.withStringCol("columnname", this.dimColumn);
            } else {
                builder = builder.withStringCol("columnname", this.confDimAttrRef.getDimColumn());
            }

            // The fallback uses the referenced attribute's defaulted value, so this column is
            // never null on this path.
            if (this.getFilterSelection() != null && !this.getFilterSelection().isBlank()) {
                builder = builder.withStringCol("filter_selection", this.filterSelection);
            } else {
                builder = builder.withStringCol("filter_selection", this.confDimAttrRef.getFilterSelectionWithDefault());
            }

            if (this.getSortOrderColumn() != null && !this.getSortOrderColumn().isBlank()) {
                builder = builder.withStringCol("sort_order_column", this.sortOrderColumn);
            } else {
                builder = builder.withStringCol("sort_order_column", this.confDimAttrRef.getSortOrderColumn());
            }

            // Local groups win only when non-empty. The referenced groups may be null or empty,
            // which writes NULL.
            if (this.getCriteriaGroups() != null && !this.getCriteriaGroups().isEmpty()) {
                builder = builder.withCriteriaGroup("criteria_groups", this.criteriaGroups);
            } else {
                builder = builder.withCriteriaGroup("criteria_groups", this.confDimAttrRef.getCriteriaGroups());
            }

            builder = builder.withIdCol("dimension_id", dimension.id);
            // Records which conformed attribute this row falls back to.
            builder = builder.withIdCol("conformed", confDimAttrRef.id);
        }

        // Only local groups count here. This overrides any columnname set above and moves it to
        // the end of the column order. The caption is the one written above, so a blank local
        // caption takes the referenced one. For example, "Total Count (A)" becomes
        // custom_total_count__a_.
        if (dimColumn == null && criteriaGroups != null && criteriaGroups.size()>0){
            // A caption must be reachable here. With no local caption, a null referenced caption
            // or no reference, toLowerCase throws NullPointerException.
            String groupCaption = (caption == null || caption.isBlank()) && confDimAttrRef != null ? confDimAttrRef.getCaption() : caption;
            // Hyphens and ASCII digits survive, and other non-ASCII characters become underscores,
            // so "Größe" becomes gr__e.
            String newColumnName = groupCaption.toLowerCase().replaceAll("\\s+", "_").replaceAll("[^a-z0-9-]", "_");
            builder = builder.withStringCol("columnname", "custom_" + newColumnName);
        }

        // The priority is the reverse of is_hidden: a referenced true wins, and otherwise the
        // local flag is written.
        if (confDimAttrRef != null && confDimAttrRef.hierarchicalFilter) {
            builder = builder.withStringCol("hierarchical_filter", String.valueOf(confDimAttrRef.hierarchicalFilter));
        } else {
            builder = builder.withStringCol("hierarchical_filter", String.valueOf(hierarchicalFilter));
        }

        // With no text anywhere, the column gets the empty literal '' rather than SQL null.
        if (description != null && !description.isBlank()) {
            builder = builder.withStringCol("description", description);
        } else if (confDimAttrRef != null){
            builder = builder.withStringCol("description", confDimAttrRef.getDescription());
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

    public String getDimColumn() {
        return dimColumn;
    }

    public void setDimColumn(String dimColumn) {
        this.dimColumn = dimColumn;
    }

    public String getSortOrderColumn() {
        return sortOrderColumn;
    }

    public void setSortOrderColumn(String sortOrderColumn) {
        this.sortOrderColumn = sortOrderColumn;
    }

    public String getFilterSelection() {
        return filterSelection;
    }

    public void setFilterSelection(String filterSelection) {
        this.filterSelection = filterSelection;
    }

    public MetaDimension getDimension() {
        return dimension;
    }

    public void setDimension(MetaDimension dimension) {
        this.dimension = dimension;
    }

    public MetaDimensionAttribute getConfDimAttrRef() {
        return confDimAttrRef;
    }

    public void setConfDimAttrRef(MetaDimensionAttribute confDimAttrRef) {
        this.confDimAttrRef = confDimAttrRef;
    }

    public String getRefTo() {
        return refTo;
    }

    public void setRefTo(String refTo) {
        this.refTo = refTo;
    }

    // Returns the stored list or null; unlike MetaDimension.getAttributes, there is no empty
    // default.
    public List<CriteriaGroup> getCriteriaGroups() {
        return criteriaGroups;
    }

    public void setCriteriaGroups(List<CriteriaGroup> criteriaGroups) {
        this.criteriaGroups = criteriaGroups;
    }

    @Override
    public @JsonIgnore String getDocIdentifier() {
        // Referencing attributes take the identifier of the attribute they point to. An unresolved
        // reference is reported with both the id and the name.
        if (this.refTo != null) {
            if (confDimAttrRef == null) {
                throw new FaultyMetadataException("The Object with the id '" + id + "' references a conformed attribute with the name '" + refTo + "'. This Object cannot be found.");
            }
            return confDimAttrRef.getDocIdentifier();
        }
        // Joins the dimension identifier and the column, so column region on dimension customer
        // gives customer.region. A dimension backed by a conformed one contributes that
        // dimension's table name.
        return dimension.getDocIdentifier() + "." + dimColumn;
    }

    public boolean isHierarchicalFilter() {
        return hierarchicalFilter;
    }

    public void setHierarchicalFilter(boolean hierarchicalFilter) {
        this.hierarchicalFilter = hierarchicalFilter;
    }

    @JsonIgnore
    public boolean isHidden() {
        return isHidden;
    }

    @JsonIgnore
    public String getFilterSelectionWithDefault(){
        // A null or blank selection yields show_existing_only, and
        // MetaDimensionAttribute.getUpsertBuilder writes that when nothing is set.
        if (filterSelection != null && !filterSelection.isBlank()) {
            return filterSelection;
        }
        return "show_existing_only";
    }

    @JsonIgnore
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }
}
