package de.obrivik.db.export;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.springframework.stereotype.Component;

/**
 * Reads export configuration from XML files.
 */
@Component
public class ExportConfigReader
{
    /**
     * Reads an export config from a File.
     *
     * @param configFile the XML config file
     * @return parsed ExportConfig
     * @throws JDOMException if XML parsing fails
     * @throws IOException if the file cannot be read
     */
    public ExportConfig read(File configFile)
            throws JDOMException, IOException
    {
        SAXBuilder builder = createBuilder();
        Document doc = builder.build(configFile);
        return parse(doc);
    }

    /**
     * Reads an export config from an InputStream (e.g. from classpath resource).
     *
     * @param in input stream with XML config
     * @return parsed ExportConfig
     * @throws JDOMException if XML parsing fails
     * @throws IOException if the stream cannot be read
     */
    public ExportConfig read(InputStream in)
            throws JDOMException, IOException
    {
        SAXBuilder builder = createBuilder();
        Document doc = builder.build(in);
        return parse(doc);
    }

    /**
     * Creates a SAXBuilder that does not load external entities or DTDs.
     */
    private SAXBuilder createBuilder()
    {
        // External entities and external DTDs are switched off, so reading a config never pulls in
        // other files or URLs.
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    private ExportConfig parse(Document doc)
    {
        Element root = doc.getRootElement();
        List<ExportGroup> groups = new ArrayList<>();

        for (Element groupEl : root.getChildren("group"))
        {
            // The name is required and must not be blank; schema is optional and stays null when
            // absent.
            String name = groupEl.getAttributeValue("name");
            if (name == null || name.isBlank())
            {
                throw new IllegalArgumentException("Export group must have a 'name' attribute");
            }

            String schema = groupEl.getAttributeValue("schema");

            // Read optional filter element
            String filterColumn = null;
            String filterSource = null;
            // Only the first filter element is read; any further ones are ignored.
            Element filterEl = groupEl.getChild("filter");
            if (filterEl != null)
            {
                filterColumn = filterEl.getAttributeValue("column");
                if (filterColumn == null || filterColumn.isBlank())
                {
                    throw new IllegalArgumentException("Filter in group '" + name + "' must have a 'column' attribute");
                }

                // source="SQL" (takes precedence) or values="val1,val2,..." (convenience shorthand)
                String sourceAttr = filterEl.getAttributeValue("source");
                String valuesAttr = filterEl.getAttributeValue("values");

                // source wins when both are set; values is only used if source is missing or
                // blank.
                if (sourceAttr != null && !sourceAttr.isBlank())
                {
                    filterSource = sourceAttr;
                }
                else if (valuesAttr != null && !valuesAttr.isBlank())
                {
                    // Build SQL from values: "VALUES (val1),(val2),(val3)" or strings with quotes
                    filterSource = buildValuesSubquery(valuesAttr);
                }
                else
                {
                    throw new IllegalArgumentException("Filter in group '" + name
                        + "' must have a 'source' or 'values' attribute");
                }
            }

            List<ExportTableConfig> tableConfigs = new ArrayList<>();
            for (Element tableEl : groupEl.getChildren("table"))
            {
                // Blank table elements are skipped rather than rejected.
                String tableName = tableEl.getTextTrim();
                if (!tableName.isEmpty())
                {
                    String colOverride = tableEl.getAttributeValue("column");
                    String sourceOverride = tableEl.getAttributeValue("source");
                    // columns is split on commas and each entry trimmed; empty entries drop out,
                    // so "a,,b " gives [a, b].
                    String columnsAttr = tableEl.getAttributeValue("columns");
                    String orderByAttr = tableEl.getAttributeValue("orderBy");

                    List<String> columnsList = null;
                    if (columnsAttr != null && !columnsAttr.isBlank())
                    {
                        columnsList = new ArrayList<>();
                        for (String col : columnsAttr.split(","))
                        {
                            String trimmed = col.trim();
                            if (!trimmed.isEmpty())
                            {
                                columnsList.add(trimmed);
                            }
                        }
                    }

                    // Per-table column and source are stored as given, with no check that both are
                    // present together.
                    tableConfigs.add(new ExportTableConfig(tableName, colOverride, sourceOverride, columnsList, orderByAttr));
                }
            }

            // Counted after blanks are skipped, so a group with only empty table elements fails
            // here.
            if (tableConfigs.isEmpty())
            {
                throw new IllegalArgumentException("Export group '" + name + "' has no tables defined");
            }

            groups.add(new ExportGroup(name, schema, tableConfigs, filterColumn, filterSource));
        }

        // A root with no group elements gives an empty config, not an error.
        return new ExportConfig(groups);
    }

    /**
     * Builds a VALUES subquery from a comma-separated list of values.
     * "232481409,232481422" → "VALUES (232481409),(232481422)"
     * "abc,def"             → "VALUES ('abc'),('def')"
     */
    private String buildValuesSubquery(String valuesAttr)
    {
        // Empty entries are skipped; input of only commas gives "VALUES " with no rows.
        String[] parts = valuesAttr.split(",");
        StringBuilder sb = new StringBuilder("VALUES ");
        boolean first = true;
        for (int i = 0; i < parts.length; i++)
        {
            String val = parts[i].trim();
            if (val.isEmpty())
            {
                continue;
            }
            if (!first)
            {
                sb.append(",");
            }
            first = false;
            // Double.parseDouble decides, so "1e3", "NaN" and "Infinity" count as numbers and go
            // in unquoted.
            if (isNumeric(val))
            {
                sb.append("(").append(val).append(")");
            }
            else
            {
                // String values get quoted (escape single quotes for SQL)
                sb.append("('").append(val.replace("'", "''")).append("')");
            }
        }
        return sb.toString();
    }

    private boolean isNumeric(String s)
    {
        try
        {
            Double.parseDouble(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
