package de.obrivik.common;

import de.obrivik.servlet.SxPools;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Template method DatenblattTables() or DatenblattTables(systeminfo_id): the names of the tables
 * with table metadata, those of one component with the argument.
 */
public class DatenblattTables implements TemplateMethodModelEx {
	private final String mandantenId;

	public DatenblattTables(String mandantenId) {
		this.mandantenId = mandantenId;
	}

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		JdbcTemplate jt = new JdbcTemplate(SxPools.get(mandantenId).getDataSource());
		if (arguments.isEmpty()) {
			return jt.queryForList("SELECT name FROM table_metadata ORDER BY name", String.class);
		}
		return jt.queryForList("SELECT name FROM table_metadata WHERE systeminfo_id = ? ORDER BY name", String.class,
				Integer.valueOf(arguments.get(0).toString()));
	}
}
