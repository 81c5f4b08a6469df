package de.memtext.util;

public class StringUtils {

	/**
	 * Removes every &lt;sqlvars&gt;...&lt;/sqlvars&gt; block from an SQL text.
	 */
	public static String removeSqlVars(String sql) {
		return sql.replaceAll("(?s)<sqlvars>.*?</sqlvars>", "");
	}
}
