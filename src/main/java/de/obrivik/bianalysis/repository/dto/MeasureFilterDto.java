/*
 * Maps one row of metadata.measure_filter, a filter tied to a dimension attribute with included
 * and excluded values, onto public fields via Spring Data relational annotations. Both permission
 * overrides return false. getCellSpecificItems returns release values for defaultRelease. For
 * dimensionAttributeId it builds a choice list of every dimension attribute directly from the
 * metadata tables.
 */
package de.obrivik.bianalysis.repository.dto;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.jdbc.entity.EntityBase;
import de.obrivik.jdbc.model.DynamicFieldType;
import de.obrivik.jdbc.model.EntityDescriptor;
import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.FieldType;
import de.obrivik.rest.model.Item;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;
import org.springframework.jdbc.core.JdbcTemplate;

@Table(schema = "metadata",value = "measure_filter")
public class MeasureFilterDto extends EntityBase {
    @Id
    @DynamicFieldType(label = "ID", readOnly = true, visibleInSimplifiedForm = false)
    public Identifier id;

    @EntityDescriptor
    @DynamicFieldType(label = "Kennzahlenfilterbezeichnung")
    public String caption;

    @DynamicFieldType(label = "Beschreibung", editControlType = FieldType.TextArea)
    public String description;

    /**
     * Carries no TableRef; its choices are produced by the query in getCellSpecificItems.
     */
    @DynamicFieldType(label = "Attribute", readOnly = false, visibleInSimplifiedForm = true)
    @Column("dimension_attribute_id")
    public Identifier dimensionAttributeId;

    @DynamicFieldType(label = "Faktenspalte Filter", readOnly = true)
    @Column("fact_column_filter")
    public String factColumnFilter;

    @DynamicFieldType(label = "Einbezogene Werte", readOnly = true)
    @Column("included_values")
    public String includedValues;

    @DynamicFieldType(label = "Ausgeschlossene Werte", readOnly = true)
    @Column("excluded_values")
    public String excludedValues;

    @DynamicFieldType(label = "Auslieferungsversion", visibleInSimplifiedForm = false)
    @Column("default_release")
    public String defaultRelease;

    @DynamicFieldType(label = "Benutzerdefiniert",  columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_custom")
    public Boolean isCustom;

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

        // Other fields, and a failed attribute query, yield the empty list created above.
        if (fieldName.equals("defaultRelease")) {
            items = DbMetaAdapter.getDefaultReleaseValues(ds);
        } else if (fieldName.equals("dimensionAttributeId")) {
            
            try {
                JdbcTemplate jt = new JdbcTemplate(ds);

                // Each label joins the dimension caption, the attribute caption and the attribute
                // id, for example "Zeit - Jahr (7)" with value "7". ORDER BY 1 sorts on that
                // label. The LEFT JOIN keeps attributes whose dimension_id matches no dimension
                // row.
                String sql = "SELECT d.caption || ' - ' || da.caption || ' (' || da.id || ')' AS label, "+
                    "      da.id AS value FROM metadata.dimension_attribute da LEFT JOIN metadata.dimension d   ON d.id = da.dimension_id ORDER BY 1 ASC";
                // The query result is returned directly. Both catch branches only log, then fall
                // through to the empty list at the end.
                return jt.query(sql, (rs, rowNum) ->
                    new Item(rs.getString("label"), rs.getString("value"))
                );
                
            } catch (DataAccessException dae) {
                // Handle database-specific exceptions
                System.err.println("Database error while retrieving table or columns: " + dae.getMessage());
            } catch (Exception e) {
                // Handle other exceptions
                System.err.println("Unexpected error: " + e.getMessage());
            }								
        }

        return items;
    }
}
