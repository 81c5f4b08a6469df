/*
 * Produces a JasperReports export of a stored report as files in the Jasper directory. createJson
 * writes the report data as JSON. createJasperReport copies the main report template and adds one
 * field per key of the first data row. setJsonRestAdapter points the REST adapter at the
 * datasource URL for a report id. createZip packs the JSON file adapter, the main report and the
 * JSON into a zip and returns it base64-encoded. Because these methods share files on disk,
 * createJson and createJasperReport must run before createZip for the zip to hold current content.
 */
package de.obrivik.bianalysis.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.bianalysis.StoredReport;
import de.obrivik.bianalysis.jasper.JasperReportJsonWrapper;
import de.obrivik.jdbc.entity.SxCaptions;
import de.obrivik.jdbc.repository.SxCaptionsRepository;
import de.obrivik.rest.model.Download;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JasperReportExport {
	@Autowired
	SxCaptionsRepository sxCaptionsRepository;

	/**
	 * setJsonRestAdapter appends the report id directly, so id 42 gives "...storedReport?42".
	 */
	public static String DATASOURCE_URL = "/api/bianalysis/template/datasource/storedReport?";
	private static String DATA_ADAPTER_JSON_FILE = "JsonDataAdapter.jrdax";
	public static String DATA_ADAPTER_REST = "JsonDataAdapterRest.jrdax";
	public static String MAIN_REPORT = "MainReport.jrxml";
	private static String MAIN_REPORT_TEMPLATE = "MainReportTemplate.jrxml";
	public static String BI_ANALYSIS_JSON = "biAnalysis.json";
	private static String ZIP_NAME = "biAnalysisJasper.zip";
	/**
	 * Public alias of the zip name. createZip also uses it as a relative file path, resolved
	 * against the working directory.
	 */
	public static String ZIP = JasperReportExport.ZIP_NAME;

	/**
	 * Template elements are looked up and created in this namespace. getChild without it would not
	 * find the subDataset.
	 */
	private static Namespace JASPER_NAMESPACE = Namespace.getNamespace("http://jasperreports.sourceforge.net/jasperreports");
	
	static Logger logger = Logger.getLogger(JasperReportExport.class);
	
	/**
	 * Reads the REST adapter file, replaces the text of dataFile/url, and writes the document back
	 * to the same file. Any failure, including a missing element, is only logged.
	 */
	public void setJsonRestAdapter(int storedReportId) {
		try {
			File dataAdapter = new File(getPath(DATA_ADAPTER_REST));
			SAXBuilder saxBuilder = new SAXBuilder();
			// Both features turn off external entities, so the parser neither loads nor expands
			// external entity content.
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document jsonAdapterDocument = saxBuilder.build(dataAdapter);
			Element root = jsonAdapterDocument.getRootElement();
			root.getChildren();

			Element url = root.getChild("dataFile").getChild("url");
			url.setText(JasperReportExport.DATASOURCE_URL + storedReportId);
			
			XMLOutputter xmlOutputter = new XMLOutputter();
			xmlOutputter.setFormat(Format.getPrettyFormat());
			try (FileWriter writer = new FileWriter(getPath(DATA_ADAPTER_REST))) {
				xmlOutputter.output(jsonAdapterDocument, writer);
			}
		} catch (Exception e) {
			logger.error("Fehler bei der Änderung des JSON-Rest-Adapters: " + e.getMessage(), e);
		}
	}

	public JasperReportJsonWrapper getJasperReportJsonWrapper(StoredReport storedReport) {
		// Only captions whose id starts with "REPORT" are handed to the wrapper.
		List<SxCaptions> sxReportCaptions = sxCaptionsRepository.findByIdStartingWith("REPORT");
		return new JasperReportJsonWrapper(storedReport, sxReportCaptions);
	}

	public void createJson(StoredReport storedReport) {
		try {
			JasperReportJsonWrapper jasperReportJsonWrapper = getJasperReportJsonWrapper(storedReport);
			ObjectMapper mapper = new ObjectMapper();
			// Serializes the whole wrapper with Jackson and overwrites any earlier JSON file. I/O
			// errors are only logged.
			String json = mapper.writeValueAsString(jasperReportJsonWrapper);

			try (FileWriter writer = new FileWriter(getPath(BI_ANALYSIS_JSON))) {
				writer.write(json);
			}
		} catch (IOException e) {
			logger.error("Fehler bei der Erstellung des JSON-Files: " + e.getMessage(), e);
		}
	}

	public void createJasperReport(StoredReport storedReport) {
		try {
			JasperReportJsonWrapper jasperReportJsonWrapper = getJasperReportJsonWrapper(storedReport);

			File mainReportTemplate = new File(getPath(MAIN_REPORT_TEMPLATE));
			File mainReport = new File(getPath(MAIN_REPORT));

			// The old report must be removed because Files.copy without REPLACE_EXISTING fails
			// when the target exists.
			if(Files.exists(mainReport.toPath())) {
				Files.delete(mainReport.toPath());
			}
			
			Files.copy(mainReportTemplate.toPath(), mainReport.toPath());
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxBuilder.build(mainReport);

			// Field names are taken from the keys of the first data row
			List<String> fields = new ArrayList<>(jasperReportJsonWrapper.getJasperReportJson().getRows().get(0).keySet());

			// Find the jasper:subDataset element
			Element root = document.getRootElement();
			// If the template has no subDataset, this returns null, and the addContent call below
			// fails. That failure is rethrown as IllegalStateException.
			Element subDataset = root.getChild("subDataset", JASPER_NAMESPACE);

			// Create and add field elements for each string in the list
			for (String field : fields) {
				subDataset.addContent(createFieldElement(field));
			}

			// Beautify the XML by indenting it with tabs
			Format format = Format.getPrettyFormat();
			format.setIndent("\t");
			format.setExpandEmptyElements(false);
			XMLOutputter xmlOutputter = new XMLOutputter(format);

			String xmlString = xmlOutputter.outputString(document);
			// XMLOutputter writes empty elements with a space before the slash. This replacement
			// removes that space, turning "<field name=\"x\" />" into "<field name=\"x\"/>".
			xmlString = xmlString.replaceAll(" />", "/>");

			try (FileWriter writer = new FileWriter(getPath(MAIN_REPORT))) {
				writer.write(xmlString);
			}
		} catch (Exception e) {
			logger.error("Fehler bei der Erstellung des Jasper-Reports: " + e.getMessage(), e);
			throw new IllegalStateException("Fehler bei der Erstellung des Jasper-Reports: " + e.getMessage(), e);
		}
	}

	// Method to create a field element with the required attributes and child elements
	private Element createFieldElement(String fieldName) {
		// The class attribute is first set to String and then overwritten. A name containing
		// "Kennzahl|" becomes Integer, for example "Kennzahl|x"; any other name stays String.
		Element fieldElement = new Element("field", JASPER_NAMESPACE);
		fieldElement.setAttribute("name", fieldName);
		fieldElement.setAttribute("class", "java.lang.String");

		if (fieldName.contains("Kennzahl|")) {
			fieldElement.setAttribute("class", "java.lang.Integer");
		} else {
			fieldElement.setAttribute("class", "java.lang.String");
		}

		Element propertyElement = new Element("property", JASPER_NAMESPACE);
		// The JSON field expression and the field description both repeat the field name, so each
		// field reads the JSON key of the same name.
		propertyElement.setAttribute("name", "net.sf.jasperreports.json.field.expression");
		propertyElement.setAttribute("value", fieldName);

		fieldElement.addContent(propertyElement);

		Element fieldDescriptionElement = new Element("fieldDescription", JASPER_NAMESPACE);
		CDATA cdata = new CDATA(fieldName);
		fieldDescriptionElement.addContent(cdata);

		fieldElement.addContent(fieldDescriptionElement);

		return fieldElement;
	}

	public Download createZip() {

		try {
			// The explicit close below writes the archive's trailing data to disk before the file
			// is read back. The later automatic close then has nothing left to do.
			try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(ZIP))) {
				putFileToZip(getPath(DATA_ADAPTER_JSON_FILE), zipOut);
				putFileToZip(getPath(MAIN_REPORT), zipOut);
				putFileToZip(getPath(BI_ANALYSIS_JSON), zipOut);
				zipOut.close();
				File zipFile = new File(ZIP);
				try (FileInputStream fis = new FileInputStream(zipFile)) {
					// The buffer is sized to the file's length and filled by a single read.
					byte[] zipBytes = new byte[(int) zipFile.length()];
					fis.read(zipBytes);
					String base64String = Base64.getEncoder().encodeToString(zipBytes);
					String contentType = "application/zip";
					return new Download(ZIP_NAME, contentType, base64String);
				}
			}
		} catch (IOException e) {
			logger.error("Fehler beim Erstellen des Zips: " + e.getMessage());
			// On failure the caller receives null, and only the exception message is logged.
			return null;
		}
	}

	/**
	 * Each entry is named by the bare file name, so the directory part of the path is not stored
	 * in the zip.
	 */
	private void putFileToZip(String path, ZipOutputStream zipOut) throws IOException {
		String fileName = new File(path).getName();
		zipOut.putNextEntry(new ZipEntry(fileName));

		// Copy the file to the zip
		Files.copy(Paths.get(path), zipOut);

		zipOut.closeEntry();
	}

	/**
	 * Joins the Jasper directory and the file name with the platform separator.
	 */
	public static String getPath(String fileName) {
		String jasperPath = PathAndFileUtils.getJasperDir();
		return String.join(File.separator, jasperPath, fileName);
	}
}
