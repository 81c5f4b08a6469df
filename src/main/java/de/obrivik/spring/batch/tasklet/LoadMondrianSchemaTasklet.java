package de.obrivik.spring.batch.tasklet;

import de.memtext.util.XMLUtils;
import de.obrivik.conf.ApplicationConfig;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the Mondrian schema that the OLAP server reads (setting mondrian_schema_file; a relative
 * path is taken from WEB-INF): one Schema with the elements of the schema files of all installed
 * modules (conf/mondrian_schema.xml), in the order Mondrian wants them. An element of the same kind
 * and name as one of an earlier module, such as a shared dimension, is taken only once.
 */
public class LoadMondrianSchemaTasklet implements Tasklet {

	private static final List<String> ELEMENT_ORDER = List.of("Parameter", "Dimension", "Cube", "VirtualCube", "NamedSet", "Role", "UserDefinedFunction");

	Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		Document result = XMLUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element schema = result.createElement("Schema");
		schema.setAttribute("name", "ObriVik");
		result.appendChild(schema);

		List<Element> elements = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String module : PathAndFileUtils.getModules()) {
			File file = new File(PathAndFileUtils.getModulePath(module), "conf" + File.separator + "mondrian_schema.xml");
			if (!file.isFile()) {
				continue;
			}
			logger.info("Mondrian schema of " + module + ": " + file);
			for (Node n = PathAndFileUtils.readXmlFile(file).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e && seen.add(e.getTagName() + ":" + e.getAttribute("name"))) {
					elements.add(e);
				}
			}
		}
		elements.sort(Comparator.comparingInt(e -> ELEMENT_ORDER.indexOf(e.getTagName())));
		for (Element e : elements) {
			schema.appendChild(result.importNode(e, true));
		}

		File target = new File((String) ApplicationConfig.getWithType(ApplicationConfig.Key.mondrian_schema_file));
		if (!target.isAbsolute()) {
			target = new File(PathAndFileUtils.getWebinfPath(), target.getPath());
		}
		target.getAbsoluteFile().getParentFile().mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(result), new StreamResult(target));
		logger.info("Wrote the Mondrian schema " + target + " with " + elements.size() + " elements");
		return RepeatStatus.FINISHED;
	}
}
