/*
 * Tests BiaRepositoryService against the test database in a small annotation context made of
 * DataJdbcConfiguration, the service, EntitySaveCallback and TestDb's data source, plus one test
 * of TableExportService. Each test marks its rows with NAME and builds its own context; tearDown()
 * deletes those rows from three tables. The tests cover saving, listing, editing and deleting an
 * admin entity, new ids while another transaction is open, and XML export of text values.
 */
package de.obrivik.spring.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import de.obrivik.TestDb;
import de.obrivik.db.export.ExportGroup;
import de.obrivik.jdbc.entity.Sachgebiet;
import de.obrivik.jdbc.repository.SachgebieteRepository;
import de.obrivik.rest.model.HisDynamicFieldConfig;
import de.obrivik.rest.model.Row;
import de.obrivik.spring.config.DataJdbcConfiguration;
import de.obrivik.spring.service.export.TableExportService;

/** The generic admin CRUD over the repositories that DataJdbcConfiguration makes, and the table export. */
class BiaRepositoryServiceTest
{
	/**
	 * Marks every row the tests write, so tearDown() can delete them by it.
	 */
	private static final String NAME = "Testsachgebiet BiaRepositoryServiceTest";

	@Configuration
	@Import({ DataJdbcConfiguration.class, BiaRepositoryService.class, EntitySaveCallback.class })
	static class Config
	{
		@Bean
		DataSource dataSource()
		{
			return TestDb.dataSource();
		}
	}

	private final JdbcTemplate jt = new JdbcTemplate(TestDb.dataSource());

	@AfterEach
	void tearDown()
	{
		jt.update("DELETE FROM sachgebiete WHERE name = ?", NAME);
		jt.update("DELETE FROM table_metadata WHERE description = ?", NAME);
		jt.update("DELETE FROM systeminfo WHERE name = ?", NAME);
	}

	@Test
	void savesListsEditsAndDeletesAnAdminEntity() throws Exception
	{
		// The systeminfo row is expected to show up as the bi_component of sachgebiete through the
		// table_metadata row below.
		int sid = jt.queryForObject("INSERT INTO systeminfo (name, datum) VALUES (?, now()) RETURNING tid", Integer.class, NAME);
		jt.update("INSERT INTO table_metadata (name, caption, description, systeminfo_id) VALUES ('sachgebiete', 'Sachgebiete', ?, ?)",
				NAME, sid);
		// Jumps 10 above the highest tid. The saved row is expected at last + 1, so with a highest
		// tid of 40 this row gets 50 and the saved one 51.
		int last = jt.queryForObject("INSERT INTO sachgebiete (tid, name) SELECT coalesce(max(tid), 0) + 10, ? FROM sachgebiete RETURNING tid",
				Integer.class, NAME);
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class))
		{
			BiaRepositoryService brs = ctx.getBean(BiaRepositoryService.class);
			// Values arrive as text, as from a form; systeminfoId is given as a string and must be
			// stored as the number sid.
			Sachgebiet saved = (Sachgebiet) brs.saveEntity("sachgebiete", Map.of("name", NAME, "systeminfoId", String.valueOf(sid)));
			// EntitySaveCallback gives the new row the next id
			assertEquals(last + 1, saved.tid);
			assertEquals(sid, ctx.getBean(SachgebieteRepository.class).findById(saved.tid).get().systeminfoId);

			// get() throws if sachgebiete is not listed as an editable table.
			Row row = brs.getAllEditableTables().stream().filter(r -> "sachgebiete".equals(r.cells.get("table_name")))
					.findFirst().get();
			assertEquals(NAME, row.cells.get("bi_component"));
			assertEquals("Sachgebiete", brs.getRepositoryMetadata("sachgebiete").caption);

			HisDynamicFieldConfig form = brs.getAdminDialogConfig("sachgebiete", String.valueOf(saved.tid));
			assertEquals(NAME, field(form, "name").defaultValue);
			// a new row gets its id when saved
			assertFalse(field(form, "tid").required);

			brs.deleteEntity("sachgebiete", String.valueOf(saved.tid));
			assertTrue(ctx.getBean(SachgebieteRepository.class).findById(saved.tid).isEmpty());
		}
	}

	@Test
	void newRowsSavedWhileAnotherSaveIsOpenGetTheNextIds() throws Exception
	{
		// Raises the highest tid by 10, so the gap shows that the three ids asserted below come
		// after it and do not fill the gap.
		jt.update("INSERT INTO sachgebiete (tid, name) SELECT coalesce(max(tid), 0) + 10, ? FROM sachgebiete", NAME);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class))
		{
			BiaRepositoryService brs = ctx.getBean(BiaRepositoryService.class);
			Callable<Object> save = () -> brs.saveEntity("sachgebiete", Map.of("name", NAME));
			// the second save starts while the transaction of the first is still open
			Future<Object> second = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class)).execute(status -> {
				try
				{
					save.call();
					Future<Object> running = other.submit(save);
					Thread.sleep(500);
					return running;
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			// Waits for the save on the other thread.
			Sachgebiet saved = (Sachgebiet) second.get();
			assertEquals(List.of(saved.tid - 2, saved.tid - 1, saved.tid),
					jt.queryForList("SELECT tid FROM sachgebiete WHERE name = ? ORDER BY tid", Integer.class, NAME));
		}
		finally
		{
			// Shut down in finally so the worker thread ends even when an assertion fails.
			other.shutdown();
		}
	}

	@Test
	void exportKeepsTextValuesAsStored() throws Exception
	{
		// Leading and trailing blanks, a newline, a blank-only value, a CDATA end marker and angle
		// brackets must all come back from the export unchanged.
		List<String> values = List.of(" lead", "trail\n", "  ", "a]]>b <c>");
		jt.execute("DROP TABLE IF EXISTS export_test; CREATE TABLE export_test (id serial, t text)");
		values.forEach(v -> jt.update("INSERT INTO export_test (t) VALUES (?)", v));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TableExportService(TestDb.dataSource()).exportGroup(new ExportGroup("g", null, List.of("export_test")), out);
		// The export is already held in memory, so the table can be dropped before the parse.
		jt.execute("DROP TABLE export_test");
		// Reads table, data and row elements; col index 1 is the text column, because index 0
		// holds id.
		List<String> exported = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement()
				.getChild("table").getChild("data").getChildren("row").stream()
				.map(row -> row.getChildren("col").get(1).getText()).collect(Collectors.toList());
		assertEquals(values, exported);
	}

	private static HisDynamicFieldConfig field(HisDynamicFieldConfig form, String name)
	{
		// get() throws if the form has no field with this name.
		return form.children.stream().filter(c -> c.name.equals(name)).findFirst().get();
	}
}
