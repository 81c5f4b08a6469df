/*
 * Runs ETL jobs end to end in the web application's root context over the test database. start
 * copies module ab into a temporary WEB-INF and sets webinf.path and users.file. It also recreates
 * the ab tables and the rows of systeminfo, unload_params, sx_repository and fm_templates that the
 * jobs read. Jobs are started through EtlJobApi, either by name and then polled with waitForEnd,
 * or built from ActionNode trees by run and launched synchronously. The tests then check tables,
 * output files, step statuses and logs, and the last test schedules jobs through Quartz and counts
 * completed batch executions.
 */
package de.obrivik.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.TestDb;
import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.LoadAction;
import de.obrivik.job.LoadEtlRoutinesAction;
import de.obrivik.job.RemoveSpringBatchHistoryAction;
import de.obrivik.job.SqlAction;
import de.obrivik.job.SqlActionNoSxPool;
import de.obrivik.job.SqlScriptAction;
import de.obrivik.job.UnloadAction;
import de.obrivik.job.UnloadParams;
import de.obrivik.rest.model.job.JobExecutionStatus;
import de.obrivik.rest.model.job.StepExecutionStatus;
import de.obrivik.spring.batch.job.BiJobLoggingListener;
import de.obrivik.spring.batch.job.BiQuartzBatchJob;
import de.obrivik.spring.batch.tasklet.TaskletContext;
import de.obrivik.spring.batch.util.StepCounter;
import de.obrivik.spring.service.BatchJobDescriptionAdapter;
import de.obrivik.spring.service.EntityJobDescriptionSourceTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The ETL runs of the example component ab (a copy in a temporary WEB-INF) in the web
 * application's root context.
 */
class EtlJobApiTest {
	/**
	 * Static, so one temporary directory serves the whole class, and JUnit removes it after the
	 * last test.
	 */
	@TempDir
	static Path obrivikDir;
	static XmlWebApplicationContext ctx;
	static EtlJobApi api;
	/**
	 * Built when the class loads, so it is ready before start creates the tables.
	 */
	static JdbcTemplate jt = new JdbcTemplate(TestDb.dataSource());

	@BeforeAll
	static void start() throws Exception {
		Path webinf = obrivikDir.resolve("WEB-INF");
		FileSystemUtils.copyRecursively(Path.of(EntityJobDescriptionSourceTest.WEBINF, "modules", "ab"), webinf.resolve("modules/ab"));
		System.setProperty("webinf.path", webinf.toString());
		System.setProperty("users.file", "src/main/webapp/WEB-INF/users.yml");
		// One string with several SQL commands separated by semicolons. It recreates the ab tables
		// and resets the rows for tid 100, the number every tree in this class is built with.
		jt.execute("drop table if exists ab_student, ab_exam, ab_copy, ab_log;"
				+ "create table ab_student (id integer, name varchar(255)); create table ab_exam (student_id integer, grade numeric(3,1), taken timestamp);"
				+ "create table ab_copy (id integer, name varchar(255)); create table ab_log (entry text);"
				+ "delete from etl_job where component = 'ab'; delete from systeminfo where tid = 100; insert into systeminfo (tid, name) values (100, 'AB');"
				+ "delete from unload_params; insert into unload_params values (100, 'MINID', '2');"
				+ "delete from sx_repository; insert into sx_repository values ('greeting', 'hi');"
				+ "delete from fm_templates; insert into fm_templates values ('tag', '<#macro tag>T</#macro>');");
		// Built after the system properties are set, since the context reads them while it starts;
		// stop clears them only after closing it.
		ctx = TestDb.webApplicationContext();
		api = ctx.getBean(EtlJobApi.class);
	}

	@AfterAll
	static void stop() {
		ctx.close();
		System.clearProperty("webinf.path");
		System.clearProperty("users.file");
	}

	static JobExecutionStatus waitForEnd(Long jobExecutionId) throws InterruptedException {
		// Polls the status every 100 ms, up to 600 times, which is about a minute. A set endTime
		// marks the end of the run, whatever its exit code.
		for (int i = 0; i < 600; i++) {
			JobExecutionStatus status = api.getStatus(jobExecutionId);
			if (status.endTime != null) {
				return status;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + jobExecutionId + " didn't end");
	}

	/** Runs a tree as EtlJobApi does, synchronously. */
	static JobExecutionStatus run(String name, ActionNode... actions) throws Exception {
		// The root takes the test's name and the id etlrun_test, and the given actions become its
		// children in order.
		ContainerNode root = new ContainerNode(name, "etlrun_test", 100);
		Arrays.stream(actions).forEach(root::add);
		// transformToBatchJob counts the steps into counter, and that count goes to startJob as
		// the total number of steps.
		StepCounter counter = new StepCounter();
		BiJobLoggingListener logListener = new BiJobLoggingListener(name, root.getJobSource());
		org.springframework.batch.core.Job job = ctx.getBean(BatchJobDescriptionAdapter.class).transformToBatchJob(root, "eduetl", counter,
				logListener, new TaskletContext());
		// With the synchronous launcher, startJob returns only once the job has ended, so
		// getStatus sees the final state without polling.
		return api.getStatus(api.startJob(job, counter.getCount().longValue(), JobExecutionInfo.JobStartContext.MANUELL,
				ctx.getBean("syncJobLauncher", JobLauncher.class)));
	}

	static List<String> names(List<StepExecutionStatus> steps) {
		// Each step becomes "name:exitCode", e.g. "Upload:COMPLETED".
		return steps.stream().map(s -> s.getName() + ":" + s.getExitStatus().getExitCode()).collect(Collectors.toList());
	}

	@Test
	void loadAndTransformJobOfTheExampleComponent() throws Exception {
		// createJobWith returns the execution id, and the test polls until that job has ended.
		Long id = api.createJobWith("ab_load_and_transform", JobExecutionInfo.JobStartContext.MANUELL);
		JobExecutionStatus status = waitForEnd(id);
		assertEquals("COMPLETED", status.getExitStatus().getExitCode(), status.log);
		// loaded from the unl files, names trimmed by the nativeaction
		assertEquals(Arrays.asList("Anna", "Ben^Bo", null), jt.queryForList("select name from ab_student order by id", String.class));
		assertEquals(Arrays.asList("1.3", null, "2.7"), jt.queryForList("select grade::text from ab_exam order by student_id, grade", String.class));
		assertEquals("2024-03-01 12:34:56", jt.queryForObject("select taken::text from ab_exam where grade = 1.3", String.class));
		// The systeminfo row inserted in start has no datum, so the job must have set it.
		assertNotNull(jt.queryForObject("select datum from systeminfo where tid = 100", Object.class));

		// the status answer once more, now read back from job_log
		JobExecutionStatus stored = api.getStatus(id);
		// Read back from job_log, the status lists two top-level steps, while the counts cover 6
		// steps, all of them executed.
		assertEquals(List.of("Upload:COMPLETED", "Timestamp:COMPLETED"), names(stored.getStepExecutions()));
		assertEquals(6, stored.totalStepsCount);
		assertEquals(6, stored.executedStepsCount);
		assertEquals(JobExecutionInfo.JobStartContext.MANUELL, stored.jobStartContext);
		assertTrue(stored.log.contains("Load ab_student"), stored.log);
		// The job's own log file is named after the job with blanks as underscores, below
		// WEB-INF/logs/jobs of the temporary directory.
		assertTrue(Files.readString(obrivikDir.resolve("WEB-INF/logs/jobs/AB_Load_And_Transform.log")).contains("Load ab_exam"));
	}

	@Test
	void eachActionKindRuns() throws Exception {
		// ${MINID} comes from the unload_params row (100, 'MINID', '2') set up in start, so the
		// unload writes ids 2 and 3.
		UnloadAction unload = new UnloadAction("unload", "select ${MINID} as id, 'a^b' as name union all select ${MINID} + 1, null",
				"$AB_LOAD_PATH/out.unl", "eduetl", null, 100, null);
		LoadAction copy = new LoadAction(100, true, "^", false, "eduetl", "ab_copy", "$AB_LOAD_PATH/out.unl");
		// This load goes through the Postgres COPY API.
		copy.usePostgresCopyApi = true;
		// The template takes greeting from sx_repository, the tag macro from fm_templates, and ids
		// from its sqlvar query, where max(id) = 3 after the copy; together they give "T hi 3".
		SqlAction template = new SqlAction("template", 100, null, "eduetl", null, "--freemarker template\n"
				+ "<sqlvars><sqlvar name=\"ids\">select max(id) as m from ab_copy</sqlvar></sqlvars>\n"
				+ "insert into ab_log values ('<@tag/> ${greeting} ${ids[0].m}')");
		// The semicolons inside the $$ body and in the comment line must not split the script, so
		// the function answers 'f;'.
		SqlScriptAction script = new SqlScriptAction("postgres", 100, "create or replace function ab_f() returns text as $$ select 'f;'::text $$ language sql;\n"
				+ "-- a comment;\ninsert into ab_log values (ab_f());", true);
		Path noSxPool = Files.writeString(obrivikDir.resolve("nosx.sql"), "insert into ab_log values ('nosx');");
		LoadEtlRoutinesAction routines = new LoadEtlRoutinesAction();
		routines.name = routines.id = "routines";
		routines.component = "ab";
		// an SQL of an unload-job without sourcesystem runs on eduetl
		SqlAction blankSource = new SqlAction("blank source", 100, "postgres", "", "", "insert into ab_log values ('blank')");
		// ab_log is emptied so the check at the end sees only this job's rows, in insertion order.
		jt.execute("delete from ab_log");

		JobExecutionStatus status = run("etlrun kinds", new UnloadParams(100), unload, copy, template, script,
				new SqlActionNoSxPool(noSxPool.toString(), "eduetl", 100), blankSource, routines, new RemoveSpringBatchHistoryAction(100));
		assertEquals("COMPLETED", status.getExitStatus().getExitCode());
		// In the unload file, fields are joined by ^, a ^ inside a value is escaped with a
		// backslash, null is an empty field, and each line ends with the delimiter. $AB_LOAD_PATH
		// resolves to WEB-INF/modules/ab/rohdaten.
		assertEquals("2^a\\^b^\n3^^\n", Files.readString(obrivikDir.resolve("WEB-INF/modules/ab/rohdaten/out.unl")));
		// Loading the file back restores both the escaped ^ and the null.
		assertEquals(Arrays.asList("a^b", null), jt.queryForList("select name from ab_copy order by id", String.class));
		assertEquals(List.of("T hi 3", "f;", "nosx", "blank"), jt.queryForList("select entry from ab_log", String.class));
		// start removed the component's etl_job rows, so any rows found here were written by this
		// job.
		assertTrue(jt.update("delete from etl_job where component = 'ab'") > 0);
	}

	@Test
	void aFailingStepFailsTheJobAndTheNextStepsRun() throws Exception {
		JobExecutionStatus status = run("etlrun failing", new SqlAction("failing", 100, null, "eduetl", null, "select * from no_such_table"),
				new SqlAction("after", 100, null, "eduetl", null, "insert into ab_log values ('after')"));
		// The job's exit code is FAILED, yet the next step still ran and completed.
		assertEquals("FAILED", status.getExitStatus().getExitCode());
		assertEquals(List.of("failing:FAILED", "after:COMPLETED"), names(status.getStepExecutions()));
		assertTrue(jt.queryForList("select entry from ab_log", String.class).contains("after"));
	}

	@Test
	void aDateWithATwoDigitYearIsLoadedInThisCentury() throws Exception {
		// The day is written with a two-digit year, and the assertion expects it in the 2000s.
		Files.writeString(obrivikDir.resolve("WEB-INF/modules/ab/rohdaten/day.unl"), "01.03.24^\n");
		jt.execute("drop table if exists ab_day; create table ab_day (day date)");
		run("etlrun day", new LoadAction(100, true, "^", false, "eduetl", "ab_day", "$AB_LOAD_PATH/day.unl"));
		assertEquals("2024-03-01", jt.queryForObject("select day::text from ab_day", String.class));
	}

	@Test
	void aJobThatEndsLeavesTheLogOfAJobStartedAfterIt() {
		// Two listeners are open at once, as with two overlapping jobs.
		BiJobLoggingListener first = new BiJobLoggingListener("etlrun first", null);
		BiJobLoggingListener second = new BiJobLoggingListener("etlrun second", null);
		// Ending the first listener, here with a null execution, must not stop log lines from
		// reaching the second.
		first.afterJob(null);
		Logger.getLogger("de.obrivik.spring.batch").debug("second goes on");
		assertTrue(second.getNextLogSection().contains("second goes on"));
		second.afterJob(null);
	}

	static void scheduleAndWait(String jobName, String components) throws Exception {
		// Counts completed runs of the job named AB Load And Transform; the wait ends once this
		// count has grown.
		String runs = "select count(*) from batch_job_execution join batch_job_instance using (job_instance_id) "
				+ "where job_name = 'AB Load And Transform' and status = 'COMPLETED'";
		int before = jt.queryForObject(runs, Integer.class);
		JobDataMap data = new JobDataMap();
		if (components != null) {
			data.put("components", components);
		}
		// The components entry is only put when given, so otherwise the job is chosen by jobName
		// alone.
		BiQuartzBatchJob.scheduleJob(ctx.getBean(Scheduler.class), jobName, new JobKey("ab", "etl"), data, SimpleScheduleBuilder.simpleSchedule(), true);
		// Waits up to 300 × 100 ms, about 30 seconds, for a new completed run.
		for (int i = 0; i < 300 && jt.queryForObject(runs, Integer.class) == before; i++) {
			Thread.sleep(100);
		}
		// A further half second passes before the check, so a second finished run would show up as
		// before + 2.
		Thread.sleep(500);
		assertEquals(before + 1, jt.queryForObject(runs, Integer.class));
	}

	@Test
	void scheduledJobsRunOnTheirTrigger() throws Exception {
		// a component's job, then the job built for it by name
		scheduleAndWait(null, "ab_load_and_transform");
		// Each of the two calls must add exactly one completed run of the same job.
		scheduleAndWait("AB Load And Transform", null);
	}
}
