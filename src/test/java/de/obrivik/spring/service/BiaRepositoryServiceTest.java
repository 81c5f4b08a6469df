package de.obrivik.spring.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

import de.obrivik.TestDb;
import de.obrivik.jdbc.entity.Sachgebiet;
import de.obrivik.jdbc.repository.SachgebieteRepository;
import de.obrivik.rest.model.HisDynamicFieldConfig;
import de.obrivik.rest.model.Row;
import de.obrivik.spring.config.DataJdbcConfiguration;

/** The generic admin CRUD over the repositories that DataJdbcConfiguration makes. */
class BiaRepositoryServiceTest
{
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
		int sid = jt.queryForObject("INSERT INTO systeminfo (name, datum) VALUES (?, now()) RETURNING tid", Integer.class, NAME);
		jt.update("INSERT INTO table_metadata (name, caption, description, systeminfo_id) VALUES ('sachgebiete', 'Sachgebiete', ?, ?)",
				NAME, sid);
		int last = jt.queryForObject("INSERT INTO sachgebiete (tid, name) SELECT coalesce(max(tid), 0) + 10, ? FROM sachgebiete RETURNING tid",
				Integer.class, NAME);
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class))
		{
			BiaRepositoryService brs = ctx.getBean(BiaRepositoryService.class);
			Sachgebiet saved = (Sachgebiet) brs.saveEntity("sachgebiete", Map.of("name", NAME, "systeminfoId", String.valueOf(sid)));
			// EntitySaveCallback gives the new row the next id
			assertEquals(last + 1, saved.tid);
			assertEquals(sid, ctx.getBean(SachgebieteRepository.class).findById(saved.tid).get().systeminfoId);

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

	private static HisDynamicFieldConfig field(HisDynamicFieldConfig form, String name)
	{
		return form.children.stream().filter(c -> c.name.equals(name)).findFirst().get();
	}
}
