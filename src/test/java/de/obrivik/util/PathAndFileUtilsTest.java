/*
 * Builds a throwaway WEB-INF in a JUnit temporary folder with one module, sos. It checks module
 * discovery, reading the module XML and its systeminfo_id, and substituting path placeholders. It
 * also checks merging the unload-job definitions of unload.xml into the module document. A second
 * test checks that a failed XSL transform throws a RuntimeException that keeps the
 * TransformerException as its cause.
 */
package de.obrivik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import de.memtext.util.XMLUtils;
import de.obrivik.servlet.ObriVikManager;

class PathAndFileUtilsTest
{
	@TempDir
	Path obrivikDir;

	/**
	 * The WEB-INF path is static, so it is captured when JUnit creates the instance for a test,
	 * before that test changes it, and restored after the test.
	 */
	private final String oldWebinf = ObriVikManager.getWEB_INFPfad();

	@AfterEach
	void restore()
	{
		ObriVikManager.setWEB_INFPfad(oldWebinf);
	}

	@Test
	void resolvesModuleFilesUnderWebinf() throws Exception
	{
		Path module = obrivikDir.resolve("WEB-INF/modules/sos");
		Files.createDirectories(module.resolve("rohdaten"));
		// A folder without a module XML of its own: getModules must leave it out and answer only
		// sos.
		Files.createDirectories(obrivikDir.resolve("WEB-INF/modules/notamodule"));
		Files.writeString(module.resolve("sos.xml"), "<module systeminfo_id='7'><etl-step id='s1'>"
				+ "<unload-job id='u1'/><unload-job id='u2'/></etl-step></module>");
		Files.writeString(module.resolve("rohdaten/unload.xml"), "<unload systeminfo_id='7'>"
				+ "<unload-job id='u2' transfer-unload-file='stud.unl'><sql>select 1</sql></unload-job></unload>");
		Files.writeString(module.resolve("sos_load_custom.sql"), "select 1;");
		ObriVikManager.setWEB_INFPfad(obrivikDir.resolve("WEB-INF").toString());

		assertEquals(List.of("sos"), PathAndFileUtils.getModules());
		Document moduleXml = PathAndFileUtils.readXml("sos", true);
		// The same systeminfo_id is answered as the int 7 from a parsed document and as the string
		// "7" from a module name.
		assertEquals(7, PathAndFileUtils.getSystemInfoId(moduleXml));
		assertEquals("7", PathAndFileUtils.getSystemInfoId("sos"));
		assertTrue(PathAndFileUtils.readXml("sos", false) != null);

		// the paths of job descriptions resolve into the module folder
		assertTrue(new File(PathAndFileUtils.substituteParamStrings("$SOS_PFAD/sos_load_custom.sql")).isFile());
		assertEquals(module.resolve("rohdaten/stud.unl").toString(),
				PathAndFileUtils.substituteParamStrings(PathAndFileUtils.buildUnlFile("sos", "stud")));
		// $OBRIVIK_DIR resolves to the parent of WEB-INF, here the temporary folder, giving
		// obrivikDir/db/x.tab.
		assertEquals(obrivikDir.resolve("db/x.tab").toString(), PathAndFileUtils.substituteParamStrings("$OBRIVIK_DIR/db/x.tab"));

		// the module document takes the unload-job definitions of unload.xml by id
		Document merged = XMLUtils.replaceMultipleUnloadJobs(PathAndFileUtils.getXmlFile("sos"),
				PathAndFileUtils.getUnloadXmlFile("sos"));
		assertEquals("", PathAndFileUtils.getAttribute(merged.getElementsByTagName("unload-job").item(0).getAttributes(),
				"transfer-unload-file"));
		assertEquals("stud.unl", PathAndFileUtils.getAttribute(
				merged.getElementsByTagName("unload-job").item(1).getAttributes(), "transfer-unload-file"));
	}

	@Test
	void failedTransformOfAStreamKeepsItsCause()
	{
		// The empty stylesheet itself parses; the unclosed input "<a>" makes the transform fail.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>";
		RuntimeException e = assertThrows(RuntimeException.class, () -> XmlUtil.xmlTransformWithXsl(
				new StreamSource(new StringReader("<a>")), new StreamSource(new StringReader(xsl)), Map.of()));
		assertInstanceOf(TransformerException.class, e.getCause());
	}
}
