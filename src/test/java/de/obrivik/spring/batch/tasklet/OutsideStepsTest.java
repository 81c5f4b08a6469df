/*
 * Runs batch jobs that call outside tools in a full web application context, built once for the
 * class on a temporary copy of a prepared WEB-INF. start() copies the files, prepares tables in
 * the test database, points webinf.path at the copy only while the context is built, and signs in
 * the example user on the test thread. run() starts a job through EtlJobApi and polls its status
 * until the job is no longer running. The tests check exit codes, log lines, tables and files
 * written into the copy. All tests share the context, the database and the copy, so a test that
 * edits files restores them.
 */
package de.obrivik.spring.batch.tasklet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.TestDb;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.rest.BiAnalysisApi;
import de.obrivik.rest.EtlJobApi;
import de.obrivik.rest.JobExecutionInfo.JobStartContext;
import de.obrivik.rest.model.job.JobExecutionStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The steps that reach outside (extract, dbt, SQLFluff, metadata import, attribute groups, Kettle,
 * DbForms config, Mondrian schema), each in a job of the component biad started through EtlJobApi in
 * the web application's context, on a copy of src/test/resources/outside/WEB-INF. The source system
 * hisinone is the test database itself (the default of the settings).
 */
class OutsideStepsTest {
	/**
	 * JUnit fills this static folder once for the class and deletes it afterwards; files the jobs
	 * write land in it.
	 */
	@TempDir
	static Path dir;
	static Path webinf;
	static XmlWebApplicationContext ctx;
	static EtlJobApi api;
	/**
	 * Connection that is independent of the context, used to prepare tables and to check the
	 * results.
	 */
	static JdbcTemplate jt = new JdbcTemplate(TestDb.dataSource());

	@BeforeAll
	static void start() throws Exception {
		webinf = dir.resolve("WEB-INF");
		FileSystemUtils.copyRecursively(Path.of("src/test/resources/outside/WEB-INF"), webinf);
		Files.copy(Path.of("src/main/webapp/WEB-INF/users.yml"), webinf.resolve("users.yml"));
		FileSystemUtils.copyRecursively(Path.of("src/main/webapp/WEB-INF/xsl"), webinf.resolve("xsl"));
		// ox_student holds three rows, and the dbt test expects only the two with active 1 in
		// staging_hisinone. dim_student is copied from it so the attribute-group step has names to
		// group. ON CONFLICT DO NOTHING lets the Sachgebiet insert run again when the row already
		// exists.
		jt.execute("DROP TABLE IF EXISTS ox_student; CREATE TABLE ox_student (id integer, name text, active integer);"
				+ "INSERT INTO ox_student VALUES (1, 'Anna', 1), (2, 'Otto', 1), (3, 'Gone', 0);"
				+ "CREATE SCHEMA IF NOT EXISTS staging_hisinone; DROP TABLE IF EXISTS presentation.dim_student;"
				+ "CREATE TABLE presentation.dim_student AS SELECT id, name FROM ox_student;"
				+ "INSERT INTO sachgebiete (tid, name) VALUES (440, 'BI-Analyse') ON CONFLICT DO NOTHING");
		// The property is set only while the context starts and is cleared right after, so later
		// contexts in the same JVM do not pick it up.
		System.setProperty("webinf.path", webinf.toString());
		ctx = TestDb.webApplicationContext();
		System.clearProperty("webinf.path");
		// The sign-in is stored for the test thread; stop() clears it before closing the context.
		SecurityContextHolder.getContext().setAuthentication(ctx.getBean("authenticationManager", AuthenticationManager.class)
				.authenticate(new UsernamePasswordAuthenticationToken("admin", "obrivik")));
		api = ctx.getBean(EtlJobApi.class);
	}

	@AfterAll
	static void stop() {
		SecurityContextHolder.clearContext();
		ctx.close();
	}

	/** Runs the job to its end; the status's log holds the whole job log. */
	static JobExecutionStatus run(String jobId) throws InterruptedException {
		// Sleeps 200 ms before each poll, so even the first status is read after a pause. There is
		// no time limit, so a job that never stops keeps the loop running. The log text of every
		// polled status is appended, and the joined text replaces the log of the last status.
		Long id = api.createJobWith(jobId, JobStartContext.MANUELL);
		StringBuilder log = new StringBuilder();
		JobExecutionStatus status;
		do {
			Thread.sleep(200);
			status = api.getStatus(id);
			log.append(status.log);
		} while (status.status.isRunning());
		status.log = log.toString();
		return status;
	}

	@Test
	void dbtJobExtractsBuildsImportsMetadataAndSavesAttributeGroups() throws Exception {
		JobExecutionStatus status = run("biad_dbt_special");
		assertEquals("COMPLETED", status.exitStatus.getExitCode(), status.log);
		// The row with active 0 is expected to be left out of the extract.
		assertEquals(List.of("1 Anna", "2 Otto"), jt.queryForList("SELECT id || ' ' || name FROM staging_hisinone.ox_student ORDER BY id", String.class));
		assertTrue(status.log.contains("1 of 2 OK created sql table model fact_student"), status.log);
		List<FactTable> facts = ctx.getBean(BiAnalysisApi.class).listFactTables();
		assertTrue(facts.stream().anyMatch(f -> "Students".equals(f.getCaption())));
		// Anna is expected in group A-M and Otto in N-Z.
		assertEquals(List.of("A-M", "N-Z"), jt.queryForList("SELECT name_group FROM presentation.dim_student WHERE id < 3 ORDER BY id", String.class));
	}

	@Test
	void dbtTestJobTestsAndLints() throws Exception {
		JobExecutionStatus status = run("biad_dbttest_special");
		assertEquals("COMPLETED", status.exitStatus.getExitCode(), status.log);
		assertTrue(status.log.contains("1 of 1 PASS fact_student_has_ids") && status.log.contains("fact_student.sql] PASS"), status.log);
	}

	@Test
	void dbtRunThatExitsWithAnErrorFailsTheStep() throws Exception {
		JobExecutionStatus status = run("biad_dbtfail_special");
		// Looks only at the first step whose name starts with "Execute dbt"; get() throws if the
		// job has no such step.
		assertEquals("FAILED", status.getStepExecutions().stream().filter(s -> s.getName().startsWith("Execute dbt"))
				.findFirst().get().getExitStatus().getExitCode());
		assertTrue(status.log.contains("'no_such_model' does not match any enabled nodes"), status.log);
	}

	@Test
	void metadataJobNumbersAndLinksGeneratedAttributesAndFillsInheritedValues() throws Exception {
		JobExecutionStatus status = run("biad_meta_special");
		assertEquals("COMPLETED", status.exitStatus.getExitCode(), status.log);
		assertEquals(2, jt.queryForObject("SELECT count(*) FROM metadata.dimension_attribute WHERE dimension_id = 'conf:3'", Integer.class));
		// The id attribute of ex:2 must point through conformed to the id attribute of conf:1.
		assertEquals("conf:1.id", jt.queryForObject("SELECT c.dimension_id || '.' || c.columnname FROM metadata.dimension_attribute a"
				+ " JOIN metadata.dimension_attribute c ON c.id = a.conformed WHERE a.dimension_id = 'ex:2' AND a.columnname = 'id'", String.class));
		assertEquals("custom_name", jt.queryForObject("SELECT columnname FROM metadata.dimension_attribute WHERE id = 'ex:3'", String.class));
		assertEquals("One row per exam.", jt.queryForObject("SELECT description FROM metadata.facttable WHERE id = 'ex:1'", String.class));
	}

	@Test
	void metadataJobThatFailsKeepsThePreviousMetadata() throws Exception {
		// A successful run first sets the metadata; the 10 attributes counted after each failing
		// run must still be there.
		assertEquals("COMPLETED", run("biad_meta_special").exitStatus.getExitCode());
		Path facts = webinf.resolve("dbt/meta/report_generator/meta_metaimport.json");
		Path conformed = webinf.resolve("dbt/meta/report_generator/meta_conformed_dimensions_metaimport.json");
		String factsJson = Files.readString(facts);
		String conformedJson = Files.readString(conformed);
		String attributes = "SELECT count(*) FROM metadata.dimension_attribute WHERE dimension_id IN ('conf:1', 'ex:2')";
		try {
			// Removing the comma after "fact_exam" leaves the JSON malformed, so the import must
			// fail.
			Files.writeString(facts, factsJson.replace("\"fact_exam\",", "\"fact_exam\""));
			assertEquals("FAILED", run("biad_meta_special").exitStatus.getExitCode());
			assertEquals(10, jt.queryForObject(attributes, Integer.class));
			Files.writeString(facts, factsJson);
			// Swaps an inline VALUES list for a table name in the SQL held in the JSON, so this
			// run fails at a different point.
			Files.writeString(conformed, conformedJson.replace("FROM (VALUES ('Id', 'id'), ('Room', 'room'))", "FROM dim_teacher"));
			assertEquals("FAILED", run("biad_meta_special").exitStatus.getExitCode());
			assertEquals(10, jt.queryForObject(attributes, Integer.class));
		} finally {
			Files.writeString(facts, factsJson);
			Files.writeString(conformed, conformedJson);
		}
	}

	@Test
	void kettleJobRunsItsFileAndFailsWithoutOne() throws Exception {
		JobExecutionStatus status = run("biad_kettle_special");
		assertEquals("COMPLETED", status.exitStatus.getExitCode(), status.log);
		assertTrue(status.log.contains("count.kjb finished"), status.log);
		// A job whose Kettle file is missing must fail, and the reader's message must appear in
		// the log.
		status = run("biad_kettlemissing_special");
		assertEquals("FAILED", status.exitStatus.getExitCode());
		assertTrue(status.log.contains("Unable to read file"), status.log);
	}

	@Test
	void installJobUpgradesTheDbFormsConfigAndWritesTheMondrianSchema() throws Exception {
		JobExecutionStatus status = run("biad_install_upgrade");
		assertEquals("COMPLETED", status.exitStatus.getExitCode(), status.log);
		String config = Files.readString(webinf.resolve("dbforms-config.xml"));
		// (?s) lets .* run across line breaks; the pattern also fixes the order in which the four
		// parts must appear, with the photo directory under the copied WEB-INF.
		assertTrue(config.matches("(?s).*kern_user.*ox_student.*directory=\"" + webinf + "/photos\".*id=\"datasourceBean\".*"), config);
		String schema = Files.readString(webinf.resolve("olap/obrivik-schema.xml"));
		assertTrue(schema.matches("(?s).*<Dimension name=\"Student\">.*<Cube name=\"Students\">.*"), schema);

		// kern's template becomes the config where there is none yet
		Files.move(webinf.resolve("dbforms-config.xml"), Files.createDirectories(webinf.resolve("modules/kern/conf")).resolve("dbforms-config_pg.xml"));
		// Runs the tasklet for component kern directly, with a StepExecution on a new JobExecution
		// with id 1 and no chunk context.
		new UpgradeDbConfigTasklet("kern").execute(new StepExecution("kern", new JobExecution(1L)).createStepContribution(), null);
		assertTrue(Files.readString(webinf.resolve("dbforms-config.xml")).contains("ox_student"));
	}
}
