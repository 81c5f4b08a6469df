/*
 * Maps one row of metadata.measure, a measure stored in a column of a fact table, onto public
 * fields via Spring Data relational annotations. Both permission overrides return false.
 * getCellSpecificItems supplies fixed choice lists for aggregationType and measureType, and the
 * release list for defaultRelease. For columnname it first looks up the fact table's name in
 * metadata.facttable, then lists that table's columns from information_schema in the presentation
 * schema. The column lookup needs factTableId to be set, and it reads through a JdbcTemplate built
 * from the passed DataSource.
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

import org.springframework.dao.DataAccessException;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;
import org.springframework.jdbc.core.JdbcTemplate;

@Table(schema = "metadata",value = "measure")
public class MeasureDto extends EntityBase {
    @Id
    @DynamicFieldType(label = "ID", readOnly = true, visibleInSimplifiedForm = false)
    public Identifier id;

    @EntityDescriptor
    @DynamicFieldType(label = "Kennzahlenbezeichnung")
    public String caption;

    @DynamicFieldType(label = "Beschreibung", editControlType = FieldType.TextArea)
    public String description;

    @DynamicFieldType(label = "Faktentabelle", readOnly = true, visibleInSimplifiedForm = true)
    @TableRef(schema = "metadata", table = "facttable", keyField = "id", labelField = "caption")
    @Column("facttable_id")
    public Identifier factTableId;

    @DynamicFieldType(label = "Spaltenname", readOnly = true)
    public String columnname;

    /**
     * Optional link to a row of metadata.measure_filter, labelled by its caption.
     */
    @DynamicFieldType(label = "Filter", visibleInSimplifiedForm = false, readOnly = true)
    @TableRef(schema = "metadata", table = "measure_filter", keyField = "id", labelField = "caption")
    @Column("measure_filter_id")
    public Identifier measureFilterId;

    @DynamicFieldType(label = "Aggregationstyp", readOnly = true)
    @Column("aggregation_type")
    public String aggregationType;

    @DynamicFieldType(label = "Datentyp", visibleInSimplifiedForm = false, readOnly = true)
    @Column("measure_type")
    public String measureType;

    @DynamicFieldType(label = "Auslieferungsversion", readOnly = true, visibleInSimplifiedForm = false)
    @Column("default_release")
    public String defaultRelease;

    @DynamicFieldType(label = "Benutzerdefiniert",  columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_custom")
    public Boolean isCustom;

    @DynamicFieldType(label = "Ausgeblendet", editControlType = FieldType.Select, columnType =  ColumnType.BooleanColumnBiAnalysis, visibleInSimplifiedForm = false)
    @Column("is_hidden")
    public Boolean isHidden;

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
        
        // Each Item's second argument is the stored code, for example "distinct-count"; the first
        // is the German display text.
        if (fieldName.equals("aggregationType")) {
            items.add(new Item("Summe (sum)","sum"));
            items.add(new Item("Anzahl (count)","count"));
            items.add(new Item("Anzahl unterschiedlicher Werte (distinct-count)","distinct-count"));
            items.add(new Item("Durchschnitt (avg)","avg"));
            items.add(new Item("Minimum (min)","min"));
            items.add(new Item("Maximum (max)","max"));
            items.add(new Item("Standardabweichung (std)","std"));
            items.add(new Item("Varianz (var)","var"));
        } else if (fieldName.equals("measureType")) {
            // measureType codes are column type names, IntegerColumn or DecimalColumn.
            items.add(new Item("Ganzzahl","IntegerColumn"));
            items.add(new Item("Dezimalzahl","DecimalColumn"));
        } else if (fieldName.equals("columnname")) {
            
            // Without a fact table there is no table to read columns from, so an empty list comes
            // back without any database access.
            if (this.factTableId == null) {
                return items;
            }
            
            JdbcTemplate jt = new JdbcTemplate(ds);

            String queryTableName = "SELECT tablename FROM metadata.facttable WHERE id = ?";
            String tableName = null;
            
            // Errors from either query are only written to standard error, and the method still
            // returns normally. Items are added only after both queries succeed, so a failure
            // leaves the list empty.
            try {
            
                // queryForObject throws EmptyResultDataAccessException when no facttable row
                // matches composedId. That exception lands in the DataAccessException branch
                // below, and the list stays empty.
                tableName = jt.queryForObject(
                        queryTableName, 
                        String.class,  
                        this.factTableId.composedId  
                    );

                // A matching row with a null or empty tablename also yields an empty list.
                if (tableName == null || tableName.isEmpty()) {
                    System.err.println("No table name found for id: " + factTableId);
                    return items;
                }
                
                // Columns of the fact table in the presentation schema, in table order
                String sql = "SELECT column_name FROM information_schema.columns " +
                             "WHERE table_schema = ? AND table_name = ? " + 
                             "ORDER BY ordinal_position";
                
                // Example: a tablename of "fact_sales" with columns id, amount and region in that
                // order yields three Items. Each Item uses the column name as both label and
                // value.
                List<String> columnNames = jt.queryForList(sql, String.class, "presentation", tableName);
                
                if (columnNames != null && !columnNames.isEmpty()) {
                    for (String columnName : columnNames) {
                        // Null or empty names are skipped instead of producing blank choices.
                        if (columnName != null && !columnName.isEmpty()) {
                            items.add(new Item(columnName, columnName));
                        }
                    }
                }
            } catch (DataAccessException dae) {
                // Handle database-specific exceptions
                System.err.println("Database error while retrieving table or columns: " + dae.getMessage());
            } catch (Exception e) {
                // Handle other exceptions
                System.err.println("Unexpected error: " + e.getMessage());
            }
        } else if (fieldName.equals("defaultRelease")) {
            items = DbMetaAdapter.getDefaultReleaseValues(ds);
        }
        
        return items;
    }
}
