/*
 * Loads component ab's job descriptions from the test WEB-INF into the database twice, through a
 * small Spring context. The second load must replace the rows of the first, not add to them.
 * JobAdapter is then queried. For ab, whose jobs are both stored and on disk, every answer comes
 * from the DB. For kinds, which is only on disk, the answers come from files. readJobs merges both
 * sources without listing a stored job twice.
 */
package de.obrivik.spring.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.TestDb;
import de.obrivik.dbt.DbtWrapper;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.ContainerNode.JobSource;
import de.obrivik.rest.model.job.Component;
import de.obrivik.servlet.ObriVikManager;
import de.obrivik.spring.service.DbJobDescriptionAdapter;
import de.obrivik.spring.service.EntityJobDescriptionSource;
import de.obrivik.spring.service.EntityJobDescriptionSourceTest;
import de.obrivik.spring.service.JobAdapter;
import de.obrivik.spring.service.JsonJobDescriptionAdapter;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class LoadEtlRoutinesTest {

	/**
	 * Maps each job to where it was read from, so one list assert shows the source of all jobs.
	 */
	static List<JobSource> sources(List<ContainerNode> jobs) {
		return jobs.stream().map(ContainerNode::getJobSource).collect(Collectors.toList());
	}

	@Test
	public void writtenJobsReplaceEachOtherAndJobAdapterPrefersThem() {
		ObriVikManager.setWEB_INFPfad(EntityJobDescriptionSourceTest.WEBINF);
		// Set before the context is refreshed, so it is in place when the beans are created.
		System.setProperty("dbt.executable", "stubs/bin/dbt");
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			// The supplier hands the context the test database, which the registered adapters then
			// receive as their data source.
			ctx.registerBean("dataSource", DataSource.class, TestDb::dataSource);
			ctx.register(JsonJobDescriptionAdapter.class, DbJobDescriptionAdapter.class, EntityJobDescriptionSource.class, DbtWrapper.class, JobAdapter.class);
			// refresh creates the beans, so it must follow the register calls and precede
			// loadEtlRoutinesIntoDb.
			ctx.refresh();
			LoadEtlRoutines.loadEtlRoutinesIntoDb("ab", ctx);
			LoadEtlRoutines.loadEtlRoutinesIntoDb("ab", ctx);
			// Exactly four unique names after two loads shows that the repeated load did not
			// duplicate rows.
			assertEquals(List.of("ab_load_and_transform", "ab_recount_special", "ab_unload", "ab_unload_load_transform"),
					new JdbcTemplate(TestDb.dataSource()).queryForList("select uniquename from etl_job where component = 'ab' order by uniquename", String.class));

			JobAdapter jobAdapter = ctx.getBean(JobAdapter.class);
			ContainerNode special = jobAdapter.getJobById("ab_recount_special");
			assertEquals(JobSource.DB, special.getJobSource());
			// The description comes from the stored job, which also confirms the special job was
			// written with its metadata.
			assertEquals("Deletes the exams without grade", special.getDescription());
			assertEquals(List.of(JobSource.DB, JobSource.DB, JobSource.DB, JobSource.DB), sources(jobAdapter.getJobsForComponent("ab")));
			// The overview lists only the special job, by its name.
			assertEquals(List.of("Recount exams"), jobAdapter.getSpecialJobsOverview("ab").stream().map(job -> job.name).collect(Collectors.toList()));
			Component ab = jobAdapter.getComponentWithLoadAndUnloadDetails("ab");
			assertTrue(ab.isLoad() && ab.isUnload());

			// kinds is only on disk
			assertEquals(JobSource.FILE, jobAdapter.getJobById("kinds_load_and_transform").getJobSource());
			assertEquals(List.of(JobSource.FILE), sources(jobAdapter.getJobsForComponent("kinds")));
			assertTrue(jobAdapter.getSpecialJobsOverview("kinds").isEmpty());
			Component kinds = jobAdapter.getComponentWithLoadAndUnloadDetails("kinds");
			assertTrue(kinds.isLoad());
			assertFalse(kinds.isUnload());
			List<String> all = jobAdapter.readJobs().stream().map(job -> job.id).collect(Collectors.toList());
			// A count of one shows that ab_unload, present both in the database and on disk,
			// appears only once in the merged list.
			assertEquals(1, all.stream().filter("ab_unload"::equals).count());
			assertTrue(all.contains("kinds_load_and_transform"));
		}
	}
}
