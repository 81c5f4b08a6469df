/*
 * Rewrites the dbforms config file for one component from that component's template. For kern, the
 * template becomes the whole file, but only when no config file exists yet. For any other
 * component, the existing config and the template are merged into a new document, which then
 * replaces the file on disk. generateDbFormsConfig builds the document and replaceDbFormsConfig
 * writes it. Any exception along the way is logged and turned into a FAILED exit status, and the
 * step still returns FINISHED.
 */
package de.obrivik.spring.batch.tasklet;

import de.memtext.util.XMLUtils;
import de.obrivik.spring.service.EntityJobDescriptionSource;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradeDbConfigTasklet implements Tasklet {
	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private String component;

	public UpgradeDbConfigTasklet(String component) {
		this.component = component;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		try {
			File dbFormsConfigFile = PathAndFileUtils.getDbFormsConfigFile();
			// The template file is resolved before the kern check, so it is located even when the
			// step returns early.
			File dbFormsModuleTemplateFile = PathAndFileUtils.getDbFormsTemplateFile(component, "pg");
			
			// do not update kern config if it already in place
			if (component.equals("kern") && dbFormsConfigFile.exists()) {
				return RepeatStatus.FINISHED;
			}
			
			Document doc = generateDbFormsConfig(dbFormsConfigFile, dbFormsModuleTemplateFile);
			replaceDbFormsConfig(doc);
			
			logger.info(String.format("successfully updated %s using template %s", dbFormsConfigFile.getAbsolutePath(), dbFormsModuleTemplateFile.getAbsolutePath()));
		} catch (Exception e) {
			logger.error("error updating dbforms-config", e);
			// Exceptions from reading, merging or writing all end here; if one occurs, the config
			// file is not written.
			ExitStatus exitStatus = ExitStatus.FAILED;
			exitStatus = exitStatus.addExitDescription(e.getMessage());
			contribution.setExitStatus(exitStatus);
		}

		return RepeatStatus.FINISHED;
	}


	/**
	 * Builds the merged document in a fixed order: the date-format element and a comment, then the
	 * existing tables that the template does not define, then every template table between two
	 * import comments, then the connections of the existing config.
	 */
	private Document generateDbFormsConfig(File dbFormsConfigFile, File dbFormsModuleTemplateFile) throws Exception {
		
		Document dbFormsModuleTemplateDoc = PathAndFileUtils.readXmlFile(dbFormsModuleTemplateFile);
		// For kern, the existing config is never read, so this path works when no config file
		// exists yet.
		if (component.equals("kern")) {
			return dbFormsModuleTemplateDoc;
		}
		Document dbFormsConfigDoc = PathAndFileUtils.readXmlFile(dbFormsConfigFile);

		// now build the new dbforms-config-xml
		DocumentBuilderFactory dbf = XMLUtils.createSecureDocumentBuilderFactory();
		// A new empty document, so the result holds only what is explicitly copied or created
		// below.
		Document result = dbf.newDocumentBuilder().newDocument();

		Element dbFormsConfig = result.createElement("dbforms-config");
		Element date = result.createElement("date-format");
		date.appendChild(result.createTextNode("dd.MM.yyyy"));
		dbFormsConfig.appendChild(date);
		dbFormsConfig.appendChild(result.createComment("Hier beginnt Moduldefinition"));

		result.appendChild(dbFormsConfig);

		// all tables of existing modules
		NodeList dbConfigTables = dbFormsConfigDoc.getElementsByTagName("table");
		// all tables of the module to be imported
		NodeList dbConfigTemplateTables = dbFormsModuleTemplateDoc.getElementsByTagName("table");

		// Existing tables that share a name with a template table are skipped here, so the
		// template's version replaces them. Example: existing A, B and template B, C give A, then
		// B and C from the template.
		for (int i = 0; i < dbConfigTables.getLength(); i++) {
			Node table = dbConfigTables.item(i);
			if (!tableExists(dbConfigTemplateTables, table))
				dbFormsConfig.appendChild(importNode(result, table));
		}

		String importComment = String.format("Beginn Import von %s für %s",
				dbFormsModuleTemplateFile.getAbsolutePath(), PathAndFileUtils.getWebinfPath());
		dbFormsConfig.appendChild(result.createComment(importComment));

		for (int i = 0; i < dbConfigTemplateTables.getLength(); i++) {
			Node table = dbConfigTemplateTables.item(i);
			
			// Tables with a diskblob field are rebuilt, so their blob directories point below the
			// path from getWebinfPath; other tables are copied as they are.
			if (!hasDiskBlobField(table)) {
				dbFormsConfig.appendChild(importNode(result, table));
			} else {
				dbFormsConfig.appendChild(createNewTable(result, table));
			}
		}

		dbFormsConfig.appendChild(result.createComment("Ende Import von " + dbFormsModuleTemplateFile.getAbsolutePath()));

		NodeList dbConfigConnections = dbFormsConfigDoc.getElementsByTagName("dbconnection");
		// Connections come only from the existing config, not from the template. The obrivik JNDI
		// connection is swapped for the Spring bean connection; all others are copied as they are.
		for (int i = 0; i < dbConfigConnections.getLength(); i++) {
			Node connection = dbConfigConnections.item(i);
			String name = PathAndFileUtils.getAttribute(connection.getAttributes(), "name");
			if (name.equals("java:/comp/env/jdbc/obrivik")) {
				dbFormsConfig.appendChild(createNewConnection(result));
			}
			 else 
				dbFormsConfig.appendChild(importNode(result, connection));
		}

		return result;
	}
	
	/**
	 * Builds the replacement for the JNDI connection: a non-JNDI default connection with id
	 * datasourceBean, served by the Spring bean connection provider.
	 */
	private static Node createNewConnection(Document doc) {
		Element newConnection = doc.createElement("dbconnection");
		newConnection.setAttribute("id", "datasourceBean");
		newConnection.setAttribute("connectionProviderClass","de.obrivik.db.SpringBeanConnectionProvider");
		newConnection.setAttribute("isPow2", "true");
		newConnection.setAttribute("isJndi", "false");
		newConnection.setAttribute("default", "true");
		
		return newConnection;
	}
	
	/**
	 * Copies the table's child nodes into a new table element with the table's attributes,
	 * rebuilding each diskblob field from its name, encoding and directory.
	 */
	private static Node createNewTable(Document document, Node table) {
		// A shallow import copies the table element with its attributes but without children,
		// which the loop adds one at a time.
		Element newTable = (Element) document.importNode(table, false);
		NodeList fields = table.getChildNodes();
		int len = fields.getLength();
		for (int i = 0; i < len; i++ ) {
			Node field = fields.item(i);
			boolean hasFieldTypeDiskBlob = PathAndFileUtils.getAttribute(field.getAttributes(), "fieldType").equals("diskblob");
			if (!hasFieldTypeDiskBlob) {
				// field belongs to the template document and must be copied into the target document
				newTable.appendChild(importNode(document, field));
			} else {
				Element newField = document.createElement("field");
				newField.setAttribute("name", PathAndFileUtils.getAttribute(field.getAttributes(), "name"));
				newField.setAttribute("encoding", PathAndFileUtils.getAttribute(field.getAttributes(), "encoding"));
				newField.setAttribute("fieldType", "diskblob");
				// Example: a directory attribute of upload/ becomes the path from getWebinfPath
				// followed by upload/. The rebuilt field keeps only name, encoding, fieldType and
				// directory.
				newField.setAttribute("directory", PathAndFileUtils.getWebinfPath()+PathAndFileUtils.getAttribute(field.getAttributes(), "directory"));
				newTable.appendChild(newField);
			}			
		}
		return newTable;
	}
	
	/**
	 * True when any node that filterElements keeps from the table's children has fieldType
	 * diskblob.
	 */
	private static boolean hasDiskBlobField(Node table) {
		return !EntityJobDescriptionSource.filterElements(table.getChildNodes()).stream()
			.filter(field -> PathAndFileUtils.getAttribute(field.getAttributes(), "fieldType").equals("diskblob"))
			.findFirst()
			.isEmpty();
	}

	/**
	 * True when any node kept from list has the same name attribute as table. It is used against
	 * the template tables to decide which existing tables to drop.
	 */
	private static boolean tableExists(NodeList list, Node table) {
		String tableName = PathAndFileUtils.getAttribute(table.getAttributes(), "name");
		return !EntityJobDescriptionSource.filterElements(list).stream()
			.filter(node -> PathAndFileUtils.getAttribute(node.getAttributes(), "name").equals(tableName))
			.findFirst()
			.isEmpty();
	}
	
	/**
	 * A deep import copies all descendants into target. appendChild needs this, because a node
	 * owned by another document cannot be added directly.
	 */
	private static Node importNode(Document target, Node node) {
		return target.importNode(node, true);
	}
	
	private static void replaceDbFormsConfig(Document doc) throws TransformerException {
		// The Saxon factory is requested by class name. A transformer made without a stylesheet
		// copies the DOM unchanged, so the file is overwritten with exactly the generated
		// document.
		TransformerFactory transformerFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
		
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(PathAndFileUtils.getDbFormsConfigFile());
		transformer.transform(source, streamResult);
	}
}
