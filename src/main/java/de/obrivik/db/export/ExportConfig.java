package de.obrivik.db.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Complete export configuration: contains a list of ExportGroups.
 *
 * Configuration is typically loaded from an XML file:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;export-config&gt;
 *   &lt;group name="Menues"&gt;
 *     &lt;table&gt;ymenues&lt;/table&gt;
 *     &lt;table&gt;ymenuartikel&lt;/table&gt;
 *   &lt;/group&gt;
 *   &lt;group name="Artikel"&gt;
 *     &lt;filter column="yKat_id" source="SELECT * FROM VALUES (232481409),(232481422)"/&gt;
 *     &lt;table&gt;yartikel&lt;/table&gt;
 *     &lt;table&gt;yartikelfarben&lt;/table&gt;
 *   &lt;/group&gt;
 * &lt;/export-config&gt;
 * </pre>
 *
 */
public class ExportConfig
{
    private final List<ExportGroup> groups;

    /**
     * Constructor with list of groups.
     *
     * @param groups list of export groups
     */
    public ExportConfig(List<ExportGroup> groups)
    {
        // Copies the list, so later changes to the caller's list don't show here; a null list
        // throws.
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    /**
     * Returns all configured groups.
     *
     * @return unmodifiable list of export groups
     */
    public List<ExportGroup> getGroups()
    {
        return groups;
    }

    /**
     * Looks up a group by name.
     *
     * @param name group name
     * @return the group, or null if not found
     */
    public ExportGroup getGroup(String name)
    {
        // Linear scan in configuration order; with duplicate names the first group wins. A null
        // name never matches.
        for (ExportGroup g : groups)
        {
            if (g.getName().equals(name))
            {
                return g;
            }
        }
        return null;
    }

    /**
     * Returns all group names.
     *
     * @return list of group name strings
     */
    public List<String> getGroupNames()
    {
        // Returns a new mutable list on each call, in configuration order.
        List<String> names = new ArrayList<>();
        for (ExportGroup g : groups)
        {
            names.add(g.getName());
        }
        return names;
    }
}
