/*
 * Wraps an AttributeDto together with data copied from its dimension: the dimension's caption and
 * id, table, join column, id column, and the table and column aliases used when building SQL.
 * setDimension copies that data from a Dimension and derives both aliases. It reads the
 * attribute's own id, so the DTO must already be present. Static helpers list placeholder values
 * that mean a value is missing, render them as an SQL list, and sort them ahead of ordinary
 * values.
 */
package de.obrivik.bianalysis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.AttributeDto;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Equality and hash code use only the attribute id. Most getters read from attributeDto, which
 * the no-arg constructor leaves null.
 */
public class DimensionAttribute {
    
    /**
     * Set only by the DTO constructor.
     */
    @JsonIgnore
    private AttributeDto attributeDto;
    
    @JsonIgnore
    private String dimCaption;
    @JsonIgnore
    private String dimId;
    @JsonIgnore
    private String dimConformedId;
    @JsonIgnore
    private String tablename;
    @JsonIgnore
    private String joincolumn;
    @JsonIgnore
    private boolean isHistorical;

    @JsonIgnore
    private String dimensionTableAlias;
    
    @JsonIgnore
    private String dimensionColumnAlias;
    private List<String> dimensionAttributeValues;
    private ArrayNode criteriaGroups;
    
    @JsonIgnore
    private String dimIdJoinColumn;
    
    //all values that mean "values are missing"
    public static final List<String> SPECIAL_VALUES = List.of("n. v.", "k.A.", "k.a.", "unbekannt", "Unbekannt", "ungültig", "Ungültig");
    
    //returns SPECIAL_VALUES as SQL string (e.g. for IN clause)
    public static String specialValueListForSql()
    {
    	// Joining with "', '" and then quoting both ends turns ["a","b"] into 'a', 'b'. None of
    	// the listed values contains a quote, so no escaping is applied.
    	String result = String.join("', '", SPECIAL_VALUES);
    	return "'" + result + "'";	//quote values
    }
    
    //Comparator that moves SPECIAL_VALUES to the beginning so that they are treated as "lower than" during sorting; among themselves they sort by their text
    public static final Comparator<String> SPECIAL_VALUE_COMPARATOR = (a1, a2) -> {
    	// A null argument throws a NullPointerException. For example, "k.A." against "Berlin"
    	// gives -1. "unbekannt" against "Unbekannt" compares the raw text, so the capitalised form
    	// sorts first.
    	if(a1.equals(a2)) return 0;
    	if(SPECIAL_VALUES.contains(a1)) return SPECIAL_VALUES.contains(a2) ? a1.compareTo(a2) : -1;
    	if(SPECIAL_VALUES.contains(a2)) return  1;
    	return a1.compareTo(a2);
    };
    
    @JsonIgnore
    private boolean isGrouping = false;
    @JsonIgnore
	private boolean isNullAttribute = false;

    public DimensionAttribute() {
        //explicitly provide empty constructor for Jackson
    }
    
    public DimensionAttribute(AttributeDto attributeDto) {
        this.attributeDto = attributeDto;
        // Keeps a reference to the DTO's criteria groups rather than building a new array.
        this.criteriaGroups = attributeDto.criteriaGroups;
    }

    public void setDimension(Dimension dim) {
        this.dimCaption = dim.getCaption();
        // The dimension's composedId serves as dimId.
        this.dimId = dim.getId().composedId;
        this.tablename = dim.getTablename();
        this.joincolumn = dim.getJoincolumn();
        this.isHistorical = dim.isHistorical();
        this.dimIdJoinColumn = dim.getIdColumn();
        
        // An alias set on the dimension wins over the one derived from the join column.
        if (dim.getAlias() != null) {
            this.dimensionTableAlias = dim.getAlias();
        } else {
            this.dimensionTableAlias = generateDimensionTableAlias(this.joincolumn);
        }

        // Uses the attribute's own id value, so a column name with id value 12 gives name_12.
        this.dimensionColumnAlias = this.getColumnname() + "_" + this.getId().value;
    }

    public static String generateDimensionTableAlias(String joincolumn) {
        // Removes a single trailing _id or _lid, so customer_id becomes customer, region_lid
        // becomes region, and store stays store. A null join column yields null.
        if (joincolumn != null)
            return joincolumn.replaceFirst("_(id|lid)$", "");
        return null;
    }
    
    @Override
    public int hashCode() {
        // getId reads attributeDto, so hashing an attribute that has no DTO throws a
        // NullPointerException.
        return Objects.hash(getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // DimensionAttribute.
        if (getClass() != obj.getClass())
            return false;
        DimensionAttribute other = (DimensionAttribute) obj;
        return Objects.equals(getId(), other.getId());
    }

    /* Auto-generated getters & setters */

    public String getCaption() {
        return attributeDto.caption;
    }

    public boolean isHidden() {
        if (attributeDto.isHidden == null)
            return false;
        return attributeDto.isHidden;
    }
    
    public boolean isCustom() {
        // An unset flag counts as not custom.
        return attributeDto.isCustom != null && attributeDto.isCustom;
    }

    public String getColumnname() {
        return attributeDto.columnname;
    }

    public String getSortOrderColumn() {
        return attributeDto.sortOrderColumn;
    }

    public String getFilterSelection() {
        return attributeDto.filterSelection;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimConformedId() {
        return dimConformedId;
    }

    public void setDimConformedId(String dimConformedId) {
        this.dimConformedId = dimConformedId;
    }

    public String getAttrConformedId() {
        return attributeDto.attrConformedId;
    }

    public Identifier getId() {
        return attributeDto.id;
    }
    
    @JsonIgnore
    public String getStringId() {
        // Throws a NullPointerException when the DTO has no id.
        return attributeDto.id.composedId;
    }


    public String getDimCaption() {
        return dimCaption;
    }

    public void setDimCaption(String dimCaption) {
        this.dimCaption = dimCaption;
    }

    public String getDimensionTableAlias() {
        return dimensionTableAlias;
    }

    public void setDimensionTableAlias(String dimensionTableAlias) {
        this.dimensionTableAlias = dimensionTableAlias;
    }

    public String getDimensionColumnAlias() {
        return dimensionColumnAlias;
    }

    public void setDimensionColumnAlias(String dimensionColumnAlias) {
        this.dimensionColumnAlias = dimensionColumnAlias;
    }

    public String getDescription() {
        return attributeDto.description;
    }

    public Identifier getDimensionId() {
        return attributeDto.dimensionId;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getJoincolumn() {
        return joincolumn;
    }

    public void setJoincolumn(String joincolumn) {
        this.joincolumn = joincolumn;
    }

    public boolean isHistorical() {
        return isHistorical;
    }

    public void setHistorical(boolean isHistorical) {
        this.isHistorical = isHistorical;
    }

    public boolean isHierarchicalFilter() {
    	// An unset flag counts as not hierarchical.
    	if (attributeDto.hierarchicalFilter == null)
    		return false;
        return attributeDto.hierarchicalFilter;
    }
    
    public List<String> getDimensionAttributeValues() {
        return dimensionAttributeValues;
    }

    public void setDimensionAttributeValues(List<String> dimensionAttributeValues) {
        this.dimensionAttributeValues = dimensionAttributeValues;
    }

    public void setDimIdJoinColumn(String idColumn) {
       this.dimIdJoinColumn = idColumn;
    }

    public String getDimIdJoinColumn() {
        return dimIdJoinColumn;
    }
    
    public void setAttrConformedId(String attrConformedId) {
        // Writes into the wrapped DTO, so the change is visible to everything else that holds the
        // same DTO.
        attributeDto.attrConformedId = attrConformedId;
    }

    public Integer getPosition() {
        return attributeDto.position;
    }

    public String getDefaultRelease() {
        return attributeDto.defaultRelease;
    }

    public ArrayNode getCriteriaGroups() {
        return criteriaGroups;
    }

    public void setCriteriaGroups(ArrayNode criteriaGroups) {
        this.criteriaGroups = criteriaGroups;
    }

    @JsonIgnore
    public boolean isGrouping() {
        return isGrouping;
    }
    
    @JsonIgnore
    public void setGrouping(boolean isGrouping) {
        this.isGrouping = isGrouping;
    }

    @JsonIgnore
	public boolean isNullAttribute() {
		return isNullAttribute;
	}

    @JsonIgnore
	public void setNullAttribute(boolean isNullAttribute) {
		this.isNullAttribute = isNullAttribute;
	}

}
