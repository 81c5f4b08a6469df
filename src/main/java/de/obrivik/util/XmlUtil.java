package de.obrivik.util;

import de.memtext.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

	private XmlUtil() {
		// private constructor
	}

	/**
	 * One builder is shared by every getRootElement call rather than created per file.
	 */
	private static SAXBuilder builder = new SAXBuilder();

	/**
	 * Reads an XML file to get the document root element
	 * 
	 * @param xmlFile
	 * @return
	 * @throws Exception
	 */
	public static Element getRootElement(File xmlFile) throws Exception {
		Document document = builder.build(xmlFile);
		return document.getRootElement();
	}

	/**
	 * Follows the names as a path of direct children, each looked up in the same namespace. With
	 * no names the element itself is returned. A missing step yields null, and the next step then
	 * throws NullPointerException.
	 */
	public static Element traverse(Element element, Namespace namespace, String... childrenNames) {
		Element result = element;
		for (String childrenName : childrenNames) {
			result = result.getChild(childrenName, namespace);
		}
		return result;
	}

	/**
	 * Looks children up by name only, so it matches children that have no namespace.
	 */
	public static Element traverse(Element element, String... childrenNames) {
		Element result = element;
		for (String childrenName : childrenNames) {
			result = result.getChild(childrenName);
		}
		return result;
	}

	/**
	 * Returnes the element with a given element name and an attribute value for a
	 * a given attribute name. Elementname null searches for all Element types
	 * 
	 * @param e           XML parent element
	 * @param elementname XML element name or null to ignore
	 * @param atr_name    XML attribute name
	 * @param search_val  XML attribute value to match
	 * @return
	 */
	public static Element getElementByAttribute(Element e, String elementname, String atr_name, String search_val) {
		// A null parent gives null rather than an exception.
		if (e == null)
			return null;
		// Only direct children are searched, and the first match in document order wins.
		Iterator<Element> i = e.getChildren().iterator();

		while (i.hasNext()) {
			Element child = i.next();
			if (child.getName().equals(elementname) || (elementname == null)) {
				String attval = child.getAttributeValue(atr_name);
				// A child without the attribute is always skipped, even when search_val is null. A
				// null search_val therefore returns the first child that has the attribute at all.
				if (attval != null) {
					if ((search_val == null) || (attval.equals(search_val))) {
						return child;
					} // Attribut
				} // Attribut gefunden
			} // Elementname
		} // while child
		return null;
	}

	/**
	 * Writes an XML document to a file
	 * 
	 * @param document
	 * @param file
	 * @return success flag
	 * @throws IOException          on writing errors
	 * @throws FileNotFoundException on finding the file
	 */

	public static boolean writeDocumentToFile(Document document, File file)
			throws FileNotFoundException, IOException {
		// Resources close in reverse order, so the BufferedWriter is flushed before the file
		// stream closes. The method either returns true or throws.
		try (FileOutputStream fileOut = new FileOutputStream(file);
				OutputStreamWriter out = new OutputStreamWriter(fileOut, Charset.forName("UTF-8"));
				Writer writer = new BufferedWriter(out)) {
			Format format = Format.getPrettyFormat();
			format.setIndent("    ");
			// This only sets the XML declaration, so it must stay in step with the writer's UTF-8
			// charset.
			format.setEncoding("UTF-8");
			// Line endings follow the running platform, so the same document can produce different
			// bytes on different systems.
			format.setLineSeparator(System.lineSeparator());
			XMLOutputter xmlOut = new XMLOutputter(format);
			xmlOut.output(document, writer);
			return true;
		}
	}

	/**
	 * transforms an XML-document with an XSL-Document and parses the result into
	 * a DOM document
	 * 
	 * @param xml        an XML-Source to be transformed
	 * @param xslSource  an XSL-Source to be used for transformation
	 * @param parameters parameters passed to the transformer
	 * @return the transformed XML-Document
	 */
	public static org.w3c.dom.Document xmlTransformWithXsl(Source xml, Source xslSource,
			Map<String, Object> parameters) {

		StringWriter writer = new StringWriter();

		try {
			TransformerFactory factory = TransformerFactory.newDefaultInstance();
			Transformer transformer = factory.newTransformer(xslSource);
			// use all parameters
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			}

			transformer.transform(xml, new StreamResult(writer)); // resulting output

			// The result is serialized to a string first and then parsed again into a DOM
			// document.
			String transformedXml = writer.getBuffer().toString();
			DocumentBuilderFactory documentBuilderFactory = XMLUtils.createSecureDocumentBuilderFactory();
			return documentBuilderFactory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(transformedXml)));
		} catch (Exception ex) {
			// Every failure, checked or not, is rethrown unchecked with the original cause
			// attached.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a list of nodes from an XML document nodeList
	 * @param nodeList
	 * @return
	 */
	public static List<Node> fromNodeList(NodeList nodeList) {
		// Copies the items into a new list in index order. An empty NodeList gives an empty list.
		List<Node> result = new ArrayList<>();
		int count = nodeList.getLength();
		for (int i = 0; i < count; i++) {
			result.add(nodeList.item(i));
		}
		return result;
	}

}
