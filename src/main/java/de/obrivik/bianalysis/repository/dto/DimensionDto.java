/*
 * Maps one row of metadata.dimension, a dimension attached to a fact table, onto public fields via
 * Spring Data relational annotations, with DynamicFieldType settings on each field. Users may
 * neither create nor delete these rows, because both permission overrides return false.
 * getCellSpecificItems offers choices only for defaultRelease, and those come from DbMetaAdapter.
 */
package de.obrivik.bianalysis.repository.dto;

import de.obrivik.bianalysis.metadata.Identifier;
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

import javax.sql.DataSource;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table(schema = "metadata",value = "dimension")
public class DimensionDto extends EntityBase {
    @Id
    @DynamicFieldType(label = "ID", readOnly = true, visibleInSimplifiedForm = false)
    public Identifier id;

    @EntityDescriptor
    @DynamicFieldType(label = "Dimensionsbezeichnung")
    public String caption;

    @DynamicFieldType(label = "Beschreibung", editControlType = FieldType.TextArea)
    public String description;

    /**
     * Points at metadata.facttable by id; the TableRef names caption as the label field of that
     * row.
     */
    @DynamicFieldType(label = "Faktentabelle", readOnly = true, visibleInSimplifiedForm = true)
    @TableRef(schema = "metadata", table = "facttable", keyField = "id", labelField = "caption")
    @Column("facttable_id")
    public Identifier factTableId;

    @DynamicFieldType(label = "Tabellenname", readOnly = true)
    public String tablename;

    @DynamicFieldType(label = "Join-Spalte", readOnly = true, visibleInSimplifiedForm = false)
    public String joincolumn;

    @DynamicFieldType(label = "Join-Alias", readOnly = true, visibleInSimplifiedForm = false)
    public String alias;

    @DynamicFieldType(label = "Historisch", editControlType = FieldType.Select, columnType = ColumnType.BooleanColumnBiAnalysis, readOnly = true, visibleInSimplifiedForm = false)
    @Column("is_historical")
    public Boolean isHistorical;

    @DynamicFieldType(label = "Gemeinsame Dimension", readOnly = true, visibleInSimplifiedForm = true)
    @TableRef(schema = "metadata", table = "dimension", keyField = "id", labelField = "caption")
    public String conformed;

    @DynamicFieldType(label = "ID Spalte", readOnly = true, visibleInSimplifiedForm = false)
    @Column("id_column")
    public String idColumn;

    @DynamicFieldType(label = "Auslieferungsversion", readOnly = true, visibleInSimplifiedForm = false)
    @Column("default_release")
    public String defaultRelease;

    @DynamicFieldType(label = "Benutzerdefiniert",  columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_custom")
    public Boolean isCustom;

    @DynamicFieldType(label = "Ausgeblendet", editControlType = FieldType.Select, columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_hidden")
    public Boolean isHidden;

    @DynamicFieldType(label = "Eingeschränkt", editControlType = FieldType.Select, columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_restricted")
    public Boolean isRestricted;

    @DynamicFieldType(label = "Position", visibleInSimplifiedForm = false)
    public Integer position;

    /**
     * Constant false regardless of field values; the same holds for canBeDeletedByUser.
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
        
        if (fieldName.equals("defaultRelease")) {
            items = DbMetaAdapter.getDefaultReleaseValues(ds);
        }
        
        return items;
    }
}
