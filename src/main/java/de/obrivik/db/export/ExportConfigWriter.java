package de.obrivik.db.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Component;

/**
 * Writes export configuration to XML format.
 * Complementary to ExportConfigReader.
 */
@Component
public class ExportConfigWriter
{
    /**
     * Writes an ExportConfig to a File.
     *
     * @param config the export config to write
     * @param outputFile target file
     * @throws IOException if writing fails
     */
    public void write(ExportConfig config, File outputFile)
            throws IOException
    {
        // The stream is closed even if writing fails; an existing file is overwritten.
        try (FileOutputStream fos = new FileOutputStream(outputFile))
        {
            write(config, fos);
        }
    }

    /**
     * Writes an ExportConfig to an OutputStream.
     *
     * @param config the export config to write
     * @param out target stream
     * @throws IOException if writing fails
     */
    public void write(ExportConfig config, OutputStream out)
            throws IOException
    {
        Document doc = buildDocument(config);
        // Pretty-printed, with UTF-8 declared in the XML header.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        outputter.output(doc, out);
    }

    /**
     * Builds a JDOM Document from an ExportConfig.
     */
    public Document buildDocument(ExportConfig config)
    {
        Document doc = new Document();
        Element root = new Element("export-config");
        doc.setRootElement(root);

        for (ExportGroup group : config.getGroups())
        {
            root.addContent(buildGroupElement(group));
        }

        return doc;
    }

    private Element buildGroupElement(ExportGroup group)
    {
        Element groupEl = new Element("group");
        groupEl.setAttribute("name", group.getName());

        // Written only when set, which matches the reader leaving a missing schema null.
        if (group.getSchema() != null)
        {
            groupEl.setAttribute("schema", group.getSchema());
        }

        // Filter element
        if (group.hasFilter())
        {
            // Always written as source, so a filter read from values comes back as the VALUES SQL
            // built from it.
            Element filterEl = new Element("filter");
            filterEl.setAttribute("column", group.getFilterColumn());
            filterEl.setAttribute("source", group.getFilterSource());
            groupEl.addContent(filterEl);
        }

        // Tables
        for (ExportTableConfig tableConfig : group.getTableConfigs())
        {
            groupEl.addContent(buildTableElement(tableConfig));
        }

        return groupEl;
    }

    private Element buildTableElement(ExportTableConfig tableConfig)
    {
        Element tableEl = new Element("table");
        tableEl.setText(tableConfig.getTableName());

        // Per-table filterColumn override
        if (tableConfig.getFilterColumn() != null)
        {
            // Per-table attributes are written only when set, so reading the output back gives the
            // same table config.
            tableEl.setAttribute("column", tableConfig.getFilterColumn());
        }

        // Per-table filterSource override
        if (tableConfig.hasFilterSource())
        {
            tableEl.setAttribute("source", tableConfig.getFilterSource());
        }

        // Column include list
        if (tableConfig.hasColumns())
        {
            // Joined with ", "; the reader trims each entry, so the list reads back unchanged.
            tableEl.setAttribute("columns", String.join(", ", tableConfig.getColumns()));
        }

        // Order by
        if (tableConfig.hasOrderBy())
        {
            tableEl.setAttribute("orderBy", tableConfig.getOrderBy());
        }

        return tableEl;
    }
}
