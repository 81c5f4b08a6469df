/*
 * Tests the database store of job trees on the sample tree of component zz. The tree is written
 * twice, read back and compared as JSON. A component with nothing stored must answer null or an
 * empty list. Each test builds its adapter by hand, with no Spring context.
 */
package de.obrivik.spring.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.TestDb;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.JobTreeJsonTest;
import de.obrivik.job.Timestamp;

import org.junit.jupiter.api.Test;

public class DbJobDescriptionAdapterTest {

	/**
	 * Fills the adapter's fields directly: the test database plus a JSON adapter, which the
	 * database store uses alongside it.
	 */
	static DbJobDescriptionAdapter adapter() {
		DbJobDescriptionAdapter adapter = new DbJobDescriptionAdapter();
		adapter.dataSource = TestDb.dataSource();
		adapter.jsonJobDescriptionAdapter = new JsonJobDescriptionAdapter();
		return adapter;
	}

	@Test
	public void treeWrittenReadsBackEqualAndASecondWriteReplacesIt() throws Exception {
		DbJobDescriptionAdapter adapter = adapter();
		ContainerNode tree = JobTreeJsonTest.sampleTree();
		adapter.writeToDb(tree);
		// The second write, of the tree with one more Timestamp node, must replace the first, so
		// only one zz job remains (checked below).
		tree.add(new Timestamp(280));
		adapter.writeToDb(tree);

		ContainerNode back = adapter.getLoadAndTransformJob("zz");
		assertEquals(ContainerNode.JobSource.DB, back.getJobSource());
		// Reading back marks the tree as coming from the DB, so the original gets the same source
		// before the Jackson serializations of both trees are compared.
		tree.setJobSource(ContainerNode.JobSource.DB);
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(mapper.writeValueAsString(tree), mapper.writeValueAsString(back));
		assertEquals(1, adapter.getJobsForComponent("zz").size());
		assertTrue(adapter.getComponentWithLoadAndUnloadDetails("zz").isLoad());
	}

	@Test
	public void nothingStoredGivesNullOrEmpty() {
		DbJobDescriptionAdapter adapter = adapter();
		assertNull(adapter.getUnloadJob("nosuch"));
		assertNull(adapter.getJobById("nosuch_x_special"));
		assertNull(adapter.getComponentWithLoadAndUnloadDetails("nosuch"));
		assertTrue(adapter.getSpecialJobs("nosuch").isEmpty());
		assertTrue(adapter.getJobsForComponent("nosuch").isEmpty());
	}
}
