/*
 * Answers a template's question whether a table has a column. It reads the column list from
 * information_schema through the data source pooled for the client and compares names in lower
 * case.
 */
package de.obrivik.common;

import de.obrivik.servlet.SxPools;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Template method TableFieldExists("table", "field"): whether the table (optionally
 * "schema.table") has that column in the client's database.
 */
public class TableFieldExists implements TemplateMethodModelEx {
	private final String mandantenId;

	public TableFieldExists(String mandantenId) {
		this.mandantenId = mandantenId;
	}

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() != 2) {
			throw new TemplateModelException("TableFieldExists needs a table and a field");
		}
		return getColumns(SxPools.get(mandantenId).getDataSource(), arguments.get(0).toString())
				.contains(arguments.get(1).toString().toLowerCase());
	}

	/**
	 * The columns of a table in their order, in lower case.
	 */
	static List<String> getColumns(DataSource dataSource, String table) {
		// Limit 2 splits at the first dot only: "Lehre.Kurs" gives schema "lehre" and table
		// "kurs", and a name without a dot gives one part, which is searched in the session's
		// schemas.
		String[] parts = table.toLowerCase().split("\\.", 2);
		String sql = "SELECT lower(column_name) FROM information_schema.columns WHERE table_name = ? AND "
				+ (parts.length == 2 ? "table_schema = ?" : "table_schema = ANY (current_schemas(false))") + " ORDER BY ordinal_position";
		// The parameters follow the order of the placeholders: the table name first, then the
		// schema.
		Object[] params = parts.length == 2 ? new Object[] { parts[1], parts[0] } : new Object[] { parts[0] };
		return new JdbcTemplate(dataSource).queryForList(sql, String.class, params);
	}
}
