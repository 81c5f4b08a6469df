package de.obrivik.conf;

import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of WEB-INF/obrivik.properties; a system property of the same name overrides a key, and
 * a key set nowhere has the default of its Key.
 */
public class ApplicationConfig {
	public static final String SETTINGS_FILE = "obrivik.properties";

	public enum Key {
		dbt_job_execution_timeout_seconds(Integer.class, "3600"),
		mondrian_schema_file(String.class, "olap/obrivik-schema.xml");

		private final Class<?> type;
		private final String defaultValue;

		Key(Class<?> type, String defaultValue) {
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}

	private static String get(Key key) {
		Properties props = new Properties();
		File file = new File(PathAndFileUtils.getWebinfPath(), SETTINGS_FILE);
		if (file.canRead()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Couldn't read " + file, e);
			}
		}
		return System.getProperty(key.name(), props.getProperty(key.name(), key.defaultValue));
	}

	/**
	 * The value of the key as its type (Integer or String).
	 */
	public static Object getWithType(Key key) {
		String value = get(key).trim();
		return key.type == Integer.class ? Integer.valueOf(value) : value;
	}
}
