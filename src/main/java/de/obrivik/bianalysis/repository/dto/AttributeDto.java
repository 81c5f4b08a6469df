/*
 * Maps one row of metadata.dimension_attribute, an attribute that belongs to a dimension, onto
 * public fields through Spring Data relational annotations. Each field also carries
 * DynamicFieldType settings such as label, readOnly and visibleInSimplifiedForm. Both permission
 * overrides return false, and getCellSpecificItems supplies choice lists for two fields. The
 * criteria_groups JSON array is held raw as an ArrayNode and is turned into CriteriaGroup objects
 * only on demand by readCriteriaGroups, which getEmptyLabel builds on. getColumnNameFromCaption
 * derives a column name from the caption text.
 */
package de.obrivik.bianalysis.repository.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.CriteriaGroup;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.jdbc.entity.EntityBase;
import de.obrivik.jdbc.model.DynamicFieldType;
import de.obrivik.jdbc.model.EntityDescriptor;
import de.obrivik.jdbc.model.TableRef;
import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.FieldType;
import de.obrivik.rest.model.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table(schema = "metadata", value = "dimension_attribute")
public class AttributeDto extends EntityBase {
    @Id
    @DynamicFieldType(label = "ID", readOnly = true, visibleInSimplifiedForm = false)
    public Identifier id;

    @EntityDescriptor
    @DynamicFieldType(label = "Attributsbezeichnung")
    public String caption;

    @DynamicFieldType(label = "Beschreibung", editControlType = FieldType.TextArea)
    public String description;

    @DynamicFieldType(label = "Dimension", readOnly = true, visibleInSimplifiedForm = true)
    @TableRef(schema = "metadata", table = "dimension", keyField = "id", labelField = "caption")
    @Column("dimension_id")
    public Identifier dimensionId;

    @DynamicFieldType(label = "Spaltenname", readOnly = true)
    public String columnname;

    @DynamicFieldType(label = "Sortierspalte", readOnly = true, visibleInSimplifiedForm = false)
    @Column("sort_order_column")
    public String sortOrderColumn;

    @DynamicFieldType(label = "Filter-Auswahl", readOnly = false, visibleInSimplifiedForm = false)
    @Column("filter_selection")
    public String filterSelection;

    @DynamicFieldType(label = "Hierarchie", editControlType = FieldType.Select, columnType =  ColumnType.BooleanColumnBiAnalysis, readOnly = true, visibleInSimplifiedForm = false)
    @Column("hierarchical_filter")
    public Boolean hierarchicalFilter;

    @DynamicFieldType(label = "Ausgeblendet", editControlType = FieldType.Select, columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_hidden")
    public Boolean isHidden;

    /**
     * References another row of this same table by id, yet is typed String rather than Identifier
     * like dimensionId.
     */
    @DynamicFieldType(label = "Gemeinsame Attribute", readOnly = true, visibleInSimplifiedForm = true)
    @TableRef(schema = "metadata", table = "dimension_attribute", keyField = "id", labelField = "caption")
    @Column("conformed")
    public String attrConformedId;

    @DynamicFieldType(label = "Auslieferungsversion", readOnly = true, visibleInSimplifiedForm = false)
    @Column("default_release")
    public String defaultRelease;

    @DynamicFieldType(label = "Benutzerdefiniert",  columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_custom")
    public Boolean isCustom;

    @DynamicFieldType(label = "Position", visibleInSimplifiedForm = false)
    public Integer position;

    /**
     * Stored as an untyped JSON array; read it through readCriteriaGroups rather than walking the
     * nodes by hand.
     */
    @DynamicFieldType(label = "Kriteriengruppen", editControlType = FieldType.TextArea, readOnly = true, visibleInSimplifiedForm = false)
    @Column("criteria_groups")
    public ArrayNode criteriaGroups;

    /**
     * Both permission flags are constant false, whatever the field values.
     */
    @Override
    public boolean canBeCreatedByUser() {
        return false;
    }

    @Override
    public boolean canBeDeletedByUser() {
        return false;
    }
    
    @Override
    public List<Item> getCellSpecificItems(String fieldName, DataSource ds) {
        List<Item> items = new ArrayList<>();
        
        // The second Item argument is the value stored in the column, for example show_range.
        // defaultRelease gets the shared release list, and any other field gets an empty mutable
        // list. A null fieldName throws NullPointerException, since equals is called on it.
        if (fieldName.equals("filterSelection")) {
            items.add(new Item("Kompletter Wertebereich","show_all"));
            items.add(new Item("Tatsächlich vorkommende Werte","show_existing_only"));
            items.add(new Item("Von erster bis letzter Ausprägung","show_range"));
        } else if (fieldName.equals("defaultRelease")) {
            items = DbMetaAdapter.getDefaultReleaseValues(ds);
        }
        
        return items;
    }

    @JsonIgnore
    public List<CriteriaGroup> readCriteriaGroups() {
        List<CriteriaGroup> groups = new ArrayList<>();
        
        // A fresh ObjectMapper is built on every call, so nothing is cached between reads.
        // convertValue maps a null criteriaGroups to null rather than to an empty list.
        ObjectMapper objectMapper = new ObjectMapper();
        
        try {
            groups = objectMapper.convertValue(
            	criteriaGroups, 
            	new TypeReference<List<CriteriaGroup>>() {}
            );
			
		} catch (Exception e) {
			 // A shape mismatch surfaces from convertValue as IllegalArgumentException and is
			 // rethrown unchecked, so getEmptyLabel propagates it as well.
			 throw new RuntimeException("Failed to parse JSON array to CriteriaGroup list", e);
		}
        
        return groups;
    }

    @JsonIgnore
	public String getEmptyLabel() {
		
		// Returns the caption of the first group flagged isElse. When no group has that flag,
		// including when the list is empty or criteria_groups is null, it returns "n.v.".
		return Optional.ofNullable(this.readCriteriaGroups()).orElseGet(List::of).stream()
			.filter(p -> p.isElse)
			.findFirst()
			.map(p -> p.caption)
			.orElse("n.v.");
	}

    /**
     * Example: caption "Kunden Nr. 2" becomes "kunden nr. 2", then "kunden_nr._2", then
     * "kunden_nr__2", giving "custom_kunden_nr__2". A whitespace run collapses to one underscore,
     * while every other character outside a-z and 0-9, umlauts included, becomes its own
     * underscore. A null caption throws NullPointerException.
     */
    @JsonIgnore
    public String getColumnNameFromCaption(){
        
        String newColumnName = this.caption
            .toLowerCase()
            .replaceAll("\\s+", "_")
            .replaceAll("[^a-z0-9]", "_");

        return "custom_" + newColumnName;
    }
}
