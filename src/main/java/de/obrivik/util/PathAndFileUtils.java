package de.obrivik.util;

import de.memtext.util.XMLUtils;
import de.obrivik.servlet.ObriVikManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Paths of the files the program reads and writes, all under the WEB-INF folder of
 * ObriVikManager (the layout is described in the README, "Component layout"), and the XML
 * helpers for them.
 */
public class PathAndFileUtils {
	public static final String SYSTEMINFO_ID_ATTRIBUTE = "systeminfo_id";

	private static final Pattern PATH_VARIABLE = Pattern.compile("\\$([A-Za-z0-9]+)_(PFAD|LOAD_PATH)");

	public static String getWebinfPath() {
		return ObriVikManager.getWEB_INFPfad();
	}

	private static String webinf(String... parts) {
		return String.join(File.separator, getWebinfPath(), String.join(File.separator, parts));
	}

	/** The folder of the program: the parent of WEB-INF, $OBRIVIK_DIR in job descriptions. */
	private static String getObrivikDir() {
		return new File(getWebinfPath()).getAbsoluteFile().getParent();
	}

	/**
	 * The modules: the folders under WEB-INF/modules that hold a module XML, sorted by name.
	 */
	public static List<String> getModules() {
		List<String> modules = new ArrayList<>();
		File[] dirs = new File(webinf("modules")).listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				if (getXmlFile(dir.getName()).isFile()) {
					modules.add(dir.getName());
				}
			}
		}
		modules.sort(null);
		return modules;
	}

	/** $ABBR_PFAD: the folder of a module. */
	public static String getModulePath(String abbr) {
		return webinf("modules", abbr.toLowerCase());
	}

	/** $ABBR_LOAD_PATH: the folder of a module's unload files. */
	public static String getUnloadPath(String abbr) {
		return getModulePath(abbr) + File.separator + "rohdaten";
	}

	public static File getXmlFile(String abbr) {
		return new File(getModulePath(abbr), abbr.toLowerCase() + ".xml");
	}

	public static File getUnloadXmlFile(String abbr) {
		return new File(getUnloadPath(abbr), "unload.xml");
	}

	/** The unload file of a table, as a path variable that substituteParamStrings resolves. */
	public static String buildUnlFile(String abbr, String table) {
		return "$" + abbr.toUpperCase() + "_LOAD_PATH/" + table + ".unl";
	}

	public static File getDbiFileForManualEtlStep(String abbr, String stepId, String dbSuffix) {
		return new File(getModulePath(abbr), String.format("conf/his1/edustore_install/edustore_%s_%s_%s.xml", abbr.toLowerCase(), stepId, dbSuffix));
	}

	public static File getXslFile(String name) {
		return new File(webinf("xsl", name));
	}

	public static File getDbFormsConfigFile() {
		return new File(webinf("dbforms-config.xml"));
	}

	public static File getDbFormsTemplateFile(String abbr, String dbSuffix) {
		return new File(getModulePath(abbr), "conf" + File.separator + "dbforms-config_" + dbSuffix + ".xml");
	}

	/** The folder of a dbt project. */
	private static String getDbtProjectDir(String project) {
		return webinf("dbt", project);
	}

	public static String getDbtModelsDirectory(String project) {
		return getDbtProjectDir(project) + File.separator + "models";
	}

	public static String getSourcesYML(String project) {
		return getDbtModelsDirectory(project) + File.separator + "sources.yml";
	}

	/** The folder where a dbt project puts its *_metaimport.json files. */
	public static String getReportGeneratorDir(String project) {
		return getDbtProjectDir(project) + File.separator + "report_generator";
	}

	public static String getStoredReportDir(String project) {
		return getDbtProjectDir(project) + File.separator + "stored_reports";
	}

	/** A folder or file of metaimport JSON, with its path variables resolved. */
	public static String getDbtJsonPath(String path) {
		return substituteParamStrings(path);
	}

	public static String getJasperDir() {
		return webinf("jasper");
	}

	/**
	 * Resolves $OBRIVIK_DIR, $ABBR_PFAD and $ABBR_LOAD_PATH (ABBR is the module in capitals).
	 */
	public static String substituteParamStrings(String path) {
		String result = path.replace("$OBRIVIK_DIR", getObrivikDir());
		Matcher m = PATH_VARIABLE.matcher(result);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String dir = m.group(2).equals("PFAD") ? getModulePath(m.group(1)) : getUnloadPath(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(dir));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static Document readXmlFile(File file) throws IOException {
		try {
			return XMLUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(file);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Couldn't read " + file, e);
		}
	}

	/**
	 * The module XML (moduleXml true) or the unload XML of a module; null when it is missing or
	 * unreadable.
	 */
	public static Document readXml(String abbr, boolean moduleXml) {
		File file = moduleXml ? getXmlFile(abbr) : getUnloadXmlFile(abbr);
		if (!file.isFile()) {
			return null;
		}
		try {
			return readXmlFile(file);
		} catch (IOException e) {
			return null;
		}
	}

	/** The value of an attribute; "" when it or the attribute map is missing. */
	public static String getAttribute(NamedNodeMap attributes, String name) {
		Node attribute = attributes == null ? null : attributes.getNamedItem(name);
		return attribute == null ? "" : attribute.getNodeValue();
	}

	/** The systeminfo_id attribute of the root element; null when it is missing. */
	public static Integer getSystemInfoId(Document document) {
		String id = getAttribute(document.getDocumentElement().getAttributes(), SYSTEMINFO_ID_ATTRIBUTE);
		return id.isEmpty() ? null : Integer.valueOf(id.trim());
	}

	/** The systeminfo_id of a module's XML. */
	public static String getSystemInfoId(String abbr) throws IOException {
		return getAttribute(readXmlFile(getXmlFile(abbr)).getDocumentElement().getAttributes(), SYSTEMINFO_ID_ATTRIBUTE).trim();
	}
}
