/*
 * Stand-in for the Pentaho Kettle (PDI) base class of job and transformation descriptions, which no
 * served registry has. It reads a .kjb or .ktr file (XML): its name, its entries or steps (name and
 * type) and the named connections it declares. Running it resolves each connection through the data
 * source provider of DatabaseUtil and logs each entry or step; the engine's own step types are not
 * rebuilt, so a step does no more than that.
 */
package org.pentaho.di.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.database.DataSourceNamingException;
import org.pentaho.di.core.database.DataSourceProviderInterface;
import org.pentaho.di.core.database.util.DatabaseUtil;
import org.pentaho.di.core.exception.KettleXMLException;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractMeta
{
	private final String filename;
	private final String name;
	private final List<String[]> steps = new ArrayList<>();
	private final List<String> connections = new ArrayList<>();

	protected AbstractMeta(String filename, String rootTag, String stepTag) throws KettleXMLException
	{
		this.filename = filename;
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new KettleXMLException("Unable to read file [" + filename + "]: " + e.getMessage(), e);
		}
		if (!root.getTagName().equals(rootTag))
		{
			throw new KettleXMLException("The file [" + filename + "] holds no " + rootTag, null);
		}
		name = text(root, "name");
		NodeList list = root.getElementsByTagName(stepTag);
		for (int i = 0; i < list.getLength(); i++)
		{
			steps.add(new String[] { text((Element) list.item(i), "name"), text((Element) list.item(i), "type") });
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals("connection"))
			{
				connections.add(text((Element) n, "name"));
			}
		}
	}

	private static String text(Element e, String tag)
	{
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Runs the entries or steps in file order with the given variables and answers the number of
	 * errors.
	 */
	public int runSteps(Logger log, Map<String, String> variables)
	{
		log.info(name + " - starting from " + filename + " with variables " + variables);
		int errors = 0;
		DataSourceProviderInterface provider = DatabaseUtil.getDataSourceProviderInterface();
		for (String connection : connections)
		{
			DataSource ds = null;
			try
			{
				ds = provider == null ? null : provider.getNamedDataSource(connection);
			}
			catch (DataSourceNamingException e)
			{
				log.error(e.getMessage());
			}
			if (ds == null)
			{
				log.error(name + " - connection [" + connection + "] is not known to the data source provider");
				errors++;
			}
		}
		for (int i = 0; errors == 0 && i < steps.size(); i++)
		{
			log.info(name + " - " + steps.get(i)[1] + " [" + steps.get(i)[0] + "] finished");
		}
		return errors;
	}
}
