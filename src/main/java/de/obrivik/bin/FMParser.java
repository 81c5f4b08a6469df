package de.obrivik.bin;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs Freemarker over an SQL text. The raw templates of the pool are included first, so their
 * macros and functions are at hand. An SQL variable
 * &lt;sqlvars&gt;&lt;sqlvar name="x"&gt;SELECT ...&lt;/sqlvar&gt;&lt;/sqlvars&gt; is run on the
 * connection and becomes the list of its rows (column -> value) under its name.
 */
public class FMParser {
	/**
	 * DOTALL with a reluctant group lets a block span lines and makes each of several blocks a
	 * separate match.
	 */
	private static final Pattern SQLVARS = Pattern.compile("(?s)<sqlvars>(.*?)</sqlvars>");
	/**
	 * The name attribute must come first and be double-quoted; any later attributes are skipped by
	 * [^>]*.
	 */
	private static final Pattern SQLVAR = Pattern.compile("(?s)<sqlvar\\s+name=\"([^\"]+)\"[^>]*>(.*?)</sqlvar>");

	private final Connection connection;
	private Map<String, String> templates = new HashMap<>();

	public FMParser(String mandantenId, Connection connection) {
		this.connection = connection;
	}

	public void setTemplates(Map<String, String> templates) {
		this.templates = templates;
	}

	/**
	 * vars is copied, so the caller's map stays unchanged; dbsystem and each sqlvar name overwrite
	 * equal keys from vars, and a later sqlvar of the same name wins. All queries run before
	 * rendering.
	 */
	public String process(String name, String sql, Map vars, String dbSystem) throws TemplateException, IOException {
		Map<String, Object> model = new HashMap<>(vars);
		model.put("dbsystem", dbSystem);
		Matcher sqlvars = SQLVARS.matcher(sql);
		while (sqlvars.find()) {
			Matcher sqlvar = SQLVAR.matcher(sqlvars.group(1));
			while (sqlvar.find()) {
				model.put(sqlvar.group(1), readRows(sqlvar.group(2)));
			}
		}
		// A new loader and Configuration on each call mean templates set later take effect on the
		// next call.
		StringTemplateLoader loader = new StringTemplateLoader();
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
		for (Map.Entry<String, String> template : templates.entrySet()) {
			loader.putTemplate(template.getKey(), template.getValue());
			cfg.addAutoInclude(template.getKey());
		}
		// The sqlvars blocks are removed so they do not appear in the output; a pool template with
		// the same name is replaced by this text.
		loader.putTemplate(name, SQLVARS.matcher(sql).replaceAll(""));
		cfg.setTemplateLoader(loader);
		// Without this, getTemplate would also try locale-suffixed variants of the name.
		cfg.setLocalizedLookup(false);
		Template template = cfg.getTemplate(name);
		StringWriter out = new StringWriter();
		template.process(model, out);
		return out.toString();
	}

	/**
	 * Each row keeps the select order, keyed by column label, so a repeated label keeps only its
	 * last value. Statement and result set are closed here, while the connection stays open for
	 * the caller.
	 */
	private List<Map<String, Object>> readRows(String query) throws IOException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new IOException("Couldn't read sqlvar: " + query, e);
		}
		return rows;
	}
}
