/*
 * Builds a job tree with nodes of many action kinds and writes it to JSON with Jackson. It then
 * reads the tree back with JsonJobDescriptionAdapter and checks that nothing is lost: the second
 * serialization must equal the first, and the job type, a parameter and the ignoreErrors flag must
 * survive. Each node at both levels must also come back as the same subclass.
 */
package de.obrivik.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.spring.service.JsonJobDescriptionAdapter;

import java.util.List;

import org.junit.jupiter.api.Test;

public class JobTreeJsonTest {

	/** A tree holding one node of every ActionType, nested one level. */
	public static ContainerNode sampleTree() {
		ContainerNode root = new ContainerNode("ZZ Load And Transform", "zz_load_and_transform", 7);
		root.addParameter("YEAR", "2026");
		ContainerNode step = new ContainerNode("Upload", "upload", 7);
		step.setIgnoreErrors(true);
		step.add(new LoadAction(7, true, "^", false, "eduetl", "ab_stud", "$AB_LOAD_PATH/ab_stud.unl"));
		step.add(new LoadAction(440, false, ",", false, "eduetl", "staging.t", "$BIAD_LOAD_PATH/t.csv", true));
		step.add(new SqlAction(null, 7, "postgres", "hisinone", null, "select 1"));
		step.add(new SqlScriptAction("postgres", 7, "$AB_PFAD/x.sql"));
		step.add(new SqlActionNoSxPool("$OBRIVIK_DIR/a.tab", "eduetl", 9));
		step.add(new KettleAction("k", 7, "$AB_PFAD/k.kjb"));
		step.add(new TransferAction(7, "a", "b"));
		step.add(new UnloadAction("u", "select 2", "$AB_LOAD_PATH/u.unl", "hisinone", "eduetl", 7, "2.0", "postgres"));
		step.add(new ExtractAction("t", "t", null, List.of("c1", "c2"), "staging", "/x/t.csv", "hisinone", 440, null));
		// UnloadParams goes in before the nested container, so the step sits at index 1 of the
		// root, where the test looks for it.
		root.add(new UnloadParams(7));
		root.add(step);
		// This action is filled through its fields, with its type, name and id set by hand.
		LoadEtlRoutinesAction lera = new LoadEtlRoutinesAction();
		lera.component = "ab";
		lera.type = ActionNode.ActionType.LOAD_ETL_ROUTINES;
		lera.name = lera.id = "load etl routines";
		root.add(lera);
		root.add(new LoadMondrianSchemaAction("load_mondrian_schema", null, 7, false, 1, "ab"));
		root.add(new UpgradeDbFormsConfigAction(7, true, "ab"));
		root.add(new ExecuteDbtAction("biad", "+x", 440, true));
		root.add(new ExecuteSQLFluffAction("biad", "Lint", "sqlfluff_action", 440, true, 0));
		root.add(new UpdateMetadataAction("biad", 440));
		root.add(new RemoveSpringBatchHistoryAction(7));
		root.add(new ExecuteActionGroupAction(7));
		root.add(new Timestamp(7));
		return root;
	}

	@Test
	public void treeReadsBackFromItsJson() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ContainerNode tree = sampleTree();
		// Equal strings mean every serialized value of the rebuilt tree, in the same field order,
		// matches the original.
		String json = mapper.writeValueAsString(tree);
		ContainerNode back = (ContainerNode) new JsonJobDescriptionAdapter().convert(json);
		assertEquals(json, mapper.writeValueAsString(back));
		assertEquals(ContainerNode.JobType.load_transform, back.getJobType());
		assertEquals("2026", back.getParameters().get("YEAR"));
		ContainerNode step = (ContainerNode) back.getActions().get(1);
		assertEquals(true, step.isIgnoreErrors());
		// Equal JSON alone would not show the subclasses, so each root action and each action of
		// the step is compared by class.
		for (int i = 0; i < tree.size(); i++) {
			assertEquals(tree.getActions().get(i).getClass(), back.getActions().get(i).getClass());
		}
		for (int i = 0; i < step.size(); i++) {
			assertEquals(((ContainerNode) tree.getActions().get(1)).getActions().get(i).getClass(), step.getActions().get(i).getClass());
		}
		// Index 1 of the step is the LoadAction built with the trailing true argument, and its
		// usePostgresCopyApi must come back set.
		assertInstanceOf(LoadAction.class, step.getActions().get(1));
		assertEquals(true, ((LoadAction) step.getActions().get(1)).usePostgresCopyApi);
	}
}
