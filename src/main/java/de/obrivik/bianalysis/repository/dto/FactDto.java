/*
 * Maps one row of metadata.facttable onto public fields via Spring Data relational annotations,
 * and each field also carries DynamicFieldType settings. Both permission overrides return false.
 * getCellSpecificItems supplies choices only for defaultRelease, through DbMetaAdapter.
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

@Table(schema = "metadata",value = "facttable")
public class FactDto extends EntityBase {
    @Id
    @DynamicFieldType(label = "ID", readOnly = true, visibleInSimplifiedForm = false)
    public Identifier id;

    @EntityDescriptor
    @DynamicFieldType(label = "Faktentabellenbezeichnug")
    public String caption;

    @DynamicFieldType(label = "Beschreibung", editControlType = FieldType.TextArea)
    public String description;

    /**
     * Integer key into a sachgebiete table, matched on tid and labelled by name. Unlike the other
     * references in these DTOs, this TableRef names no schema.
     */
    @DynamicFieldType(label = "Sachgebiet", editControlType = FieldType.Select, readOnly = true)
    @TableRef(table = "sachgebiete", keyField = "tid", labelField = "name")
    public Integer sachgebiettid;

    @DynamicFieldType(label = "Tabellenname", readOnly = true)
    public String tablename;

    @DynamicFieldType(label = "Auslieferungsversion", readOnly = true, visibleInSimplifiedForm = false)
    @Column("default_release")
    public String defaultRelease;

    @DynamicFieldType(label = "Benutzerdefiniert",  columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_custom")
    public Boolean isCustom;

    /**
     * Constant false, independent of the row's contents.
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
