package de.obrivik.util;

import java.util.Map;

public class SqlStringUtils {

	/**
	 * Replaces each ${KEY} in the SQL by the value of KEY; placeholders without a value stay.
	 */
	public static String replaceAllProperties(String sql, Map<String, String> properties) {
		for (Map.Entry<String, String> property : properties.entrySet()) {
			if (property.getValue() != null) {
				sql = sql.replace("${" + property.getKey() + "}", property.getValue());
			}
		}
		return sql;
	}
}
