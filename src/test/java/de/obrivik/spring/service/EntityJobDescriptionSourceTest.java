/*
 * Checks that the job source reading component descriptions under WEB-INF turns each action
 * element of component kinds into the right node type, in file order. It also checks that the
 * elements' attributes land in the node fields. shape renders a whole tree as one string, so a
 * single assert covers structure and order. The fields of a few nodes are then read by their index
 * in that string.
 */
package de.obrivik.spring.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.obrivik.dbt.DbtWrapper;
import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.ExecuteDbtAction;
import de.obrivik.job.ExtractAction;
import de.obrivik.job.LoadAction;
import de.obrivik.job.SqlAction;
import de.obrivik.job.UnloadAction;
import de.obrivik.servlet.ObriVikManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class EntityJobDescriptionSourceTest {

	/** The WEB-INF of the test components: ab (the README's example) and kinds. */
	public static final String WEBINF = "src/test/resources/etl/WEB-INF";

	/**
	 * Recursive: a ContainerNode prints its simple name and then its children, joined by ", "
	 * inside brackets, while any other node prints only its name; a container holding one
	 * Timestamp gives "ContainerNode[Timestamp]".
	 */
	static String shape(ActionNode node) {
		String name = node.getClass().getSimpleName();
		if (node instanceof ContainerNode) {
			return name + ((ContainerNode) node).getActions().stream().map(EntityJobDescriptionSourceTest::shape).collect(Collectors.joining(", ", "[", "]"));
		}
		return name;
	}

	@Test
	public void everyActionElementBecomesItsNodes() {
		// The WEB-INF path is static state in ObriVikManager and must be set before the source
		// reads any description.
		ObriVikManager.setWEB_INFPfad(WEBINF);
		EntityJobDescriptionSource source = new EntityJobDescriptionSource();
		source.dbtWrapper = new DbtWrapper();
		// ReflectionTestUtils writes the field whatever its visibility, pointing the dbt wrapper
		// at the stub script under stubs/bin.
		ReflectionTestUtils.setField(source.dbtWrapper, "dbtExecutable", "stubs/bin/dbt");

		ContainerNode root = source.getLoadAndTransformJob("kinds");
		assertEquals("ContainerNode[ContainerNode[SqlAction, ContainerNode[SqlScriptAction], LoadAction, TransferAction, KettleAction, UnloadAction, "
				+ "SqlScriptAction, LoadAction, "
				+ "ContainerNode[ExtractAction], SqlScriptAction, LoadAction, "
				+ "ContainerNode[ExtractAction, SqlScriptAction, LoadAction], ExecuteDbtAction, UpdateMetadataAction, ExecuteActionGroupAction, "
				+ "UpdateMetadataAction, ExecuteDbtAction, ExecuteSQLFluffAction, RemoveSpringBatchHistoryAction], ContainerNode[Timestamp]]", shape(root));

		// Indexes follow the shape string: 0 SqlAction, 2 LoadAction, 5 UnloadAction, 7 the second
		// LoadAction, 11 the container starting with ExtractAction, 16 the second
		// ExecuteDbtAction.
		List<ActionNode> actions = ((ContainerNode) root.getActions().get(0)).getActions();
		SqlAction sql = (SqlAction) actions.get(0);
		assertEquals(List.of("hisinone", "select 1", "postgres"), List.of(sql.dataSource, sql.sql, sql.databaseSystem));
		LoadAction load = (LoadAction) actions.get(2);
		// The $KINDS_LOAD_PATH placeholder is kept as written in the node; it is not substituted
		// when the tree is built.
		assertEquals(List.of("t", "|", "$KINDS_LOAD_PATH/t.unl", true, false), List.of(load.tableName, load.delimiter, load.unlFilePath, load.checkEmpty, load.refresh));
		UnloadAction unload = (UnloadAction) actions.get(5);
		assertEquals(List.of("$KINDS_LOAD_PATH/u.unl", "postgres", "select 2"), List.of(unload.unlFile, unload.databaseSystem, unload.sql));
		LoadAction csvLoad = (LoadAction) actions.get(7);
		assertEquals(List.of("staging_hisinone.student", true), List.of(csvLoad.tableName, csvLoad.usePostgresCopyApi));
		ExtractAction extract = (ExtractAction) ((ContainerNode) actions.get(11)).getActions().get(0);
		assertEquals(List.of("student", "active = 1", List.of("id", "name"), "hisinone"), List.of(extract.sourceTable, extract.extractionScript, extract.extractionInclude, extract.dataSource));
		assertEquals(true, ((ExecuteDbtAction) actions.get(16)).test);
	}
}
