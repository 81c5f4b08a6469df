/*
 * Parses XML with a factory set to load neither external entities, external DTDs nor XIncludes,
 * and merges unload-job definitions into a module document. replaceMultipleUnloadJobs builds a new
 * parser for each of its two files, indexes the unload file's unload-job elements by id, then
 * swaps each module unload-job with a matching id for a deep copy of the definition. It returns
 * the changed module Document, and the files are left as they are.
 */
package de.memtext.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * A factory that neither loads external entities nor external DTDs.
	 */
	public static DocumentBuilderFactory createSecureDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A parser implementation that rejects one of these features fails here as an
			// unchecked exception, so callers need not declare ParserConfigurationException.
			throw new IllegalStateException(e);
		}
		// These two setters are outside the try because they throw no checked exception.
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf;
	}

	/**
	 * Reads the module XML and replaces each of its unload-job elements by the unload-job of the
	 * same id in the unload XML. Unload-jobs without a counterpart stay as they are.
	 */
	public static Document replaceMultipleUnloadJobs(File moduleXml, File unloadXml) throws Exception {
		Document module = createSecureDocumentBuilderFactory().newDocumentBuilder().parse(moduleXml);
		Document unload = createSecureDocumentBuilderFactory().newDocumentBuilder().parse(unloadXml);
		Map<String, Element> definitions = new HashMap<>();
		NodeList unloadJobs = unload.getElementsByTagName("unload-job");
		for (int i = 0; i < unloadJobs.getLength(); i++) {
			Element job = (Element) unloadJobs.item(i);
			// With duplicate ids the later element in document order wins.
			definitions.put(job.getAttribute("id"), job);
		}
		NodeList references = module.getElementsByTagName("unload-job");
		// The NodeList is live, but each replacement is itself an unload-job at the same position,
		// so index i stays in step; any unload-job nested in an imported copy comes after it and
		// is visited too.
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			Element definition = definitions.get(reference.getAttribute("id"));
			if (definition != null) {
				// A node of the unload Document cannot be inserted into the module Document
				// directly; importNode makes a deep copy owned by the module.
				Node imported = module.importNode(definition, true);
				reference.getParentNode().replaceChild(imported, reference);
			}
		}
		return module;
	}
}
