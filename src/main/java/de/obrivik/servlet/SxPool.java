package de.obrivik.servlet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * The database side of a client: its data source, the repository of Freemarker variables
 * (table sx_repository) and the raw Freemarker templates (table fm_templates) that SQL templates
 * use.
 */
public class SxPool {

	public static class TemplateProcessor {
		/** template name -> template text */
		public Map<String, String> rawFmTemplates = new HashMap<>();
	}

	private final DataSource dataSource;
	private Map<String, Object> repository = new HashMap<>();
	private final TemplateProcessor templateProcessor = new TemplateProcessor();

	public SxPool(String mandantenId, DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Reads the variables and templates again; an error is answered, not thrown.
	 */
	public Optional<Throwable> initRepository() {
		try {
			JdbcTemplate jt = new JdbcTemplate(dataSource);
			Map<String, Object> newRepository = new HashMap<>();
			jt.query("SELECT id, content FROM sx_repository", (RowCallbackHandler) rs -> newRepository.put(rs.getString(1), rs.getString(2)));
			Map<String, String> templates = new HashMap<>();
			jt.query("SELECT id, content FROM fm_templates", (RowCallbackHandler) rs -> templates.put(rs.getString(1), rs.getString(2)));
			repository = newRepository;
			templateProcessor.rawFmTemplates = templates;
			return Optional.empty();
		} catch (RuntimeException e) {
			return Optional.of(e);
		}
	}

	public Map<String, Object> getRepository() {
		return repository;
	}

	public TemplateProcessor getTemplateProcessor() {
		return templateProcessor;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
