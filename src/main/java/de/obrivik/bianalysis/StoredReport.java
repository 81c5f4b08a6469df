/*
 * Maps a report to the table named in @Table through Spring Data relational annotations: id, name,
 * description, show_total_column and the definition as a JSON string are persisted, while the
 * Transient fields carry runtime values only. The two static helpers convert between the
 * reportDefinition object and that JSON string, one each way.
 */
package de.obrivik.bianalysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import de.obrivik.jdbc.entity.Sachgebiet;
import de.obrivik.rest.model.Result;
import de.obrivik.rest.model.TreeNode;

import java.util.ArrayList;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Represents a report which is stored in database or to be stored.
 *
 */
@Table("metadata\".\"rw_report_definitions")
public class StoredReport {

    // report properties of bianalysis, to be stored in db
    @Id
    public int id;

    public String name;
    public String description;
    // Stored in db as JsonString
    public String definition;
    /**
     * Column and JSON property share the name show_total_column, so database and JSON use the same
     * key; it is stored as an int.
     */
    @Column("show_total_column")
    @JsonProperty("show_total_column")
    public int showTotalColumn;

    // transient values may set later and are not stored
    @Transient
    public Boolean isReadOnly = false;
    @Transient
    public ReportDefinition reportDefinition;
    @Transient
    public Result exportedResult;

    @Transient
    public ArrayList<TreeNode> hierarchy;
    @Transient
    public Sachgebiet sachgebietOfLeadingFactTable;

    public StoredReport(String name, ReportDefinition reportDefinition, Result exportedResult) {
        this.name = name;
        this.reportDefinition = reportDefinition;
        this.exportedResult = exportedResult;
    }

    public StoredReport() {
    }

    /**
     * Serializes reportDefinition with a plain ObjectMapper; on a serialization error it is
     * printed and definition becomes null.
     */
    public static void setReportDefinitionJson(StoredReport report) {

        ObjectWriter ow = new ObjectMapper().writer();
        String reportDefinitionJson = null;
        try {
            reportDefinitionJson = ow.writeValueAsString(report.reportDefinition);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        report.definition = reportDefinitionJson;
    }

    public static void setReportDefinitionFromJson(StoredReport report) {
        // findAndAddModules registers the Jackson modules found on the classpath, which the writer
        // in setReportDefinitionJson does not do.
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        ReportDefinition reportDefinition = null;
        try {
            reportDefinition = mapper.readValue(report.definition, ReportDefinition.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a parse failure reportDefinition becomes null; definition is cleared to an empty
        // string in every case, so the JSON is not kept next to the parsed object.
        report.reportDefinition = reportDefinition;
        report.definition = "";
    }
}
