package de.obrivik.spring.batch.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.separator.SimpleRecordSeparatorPolicy;
import org.springframework.core.io.FileSystemResource;

public class BatchUtils {

	public static final String DEFAULT_DELIMITER = "^";

	/**
	 * Reads an unl file: fields split at each delimiter not escaped by a backslash, the delimiter
	 * after the last field dropped, escapes kept for the writer to undo. A line ending in a single
	 * backslash goes on in the next line.
	 */
	public static FlatFileItemReader<String[]> createCsvReaderIfx(File unlFile, String delimiter) {
		final String delim = delimiter == null || delimiter.isEmpty() ? DEFAULT_DELIMITER : delimiter;
		FlatFileItemReader<String[]> reader = new FlatFileItemReader<>();
		reader.setName("unl reader " + unlFile.getName());
		reader.setResource(new FileSystemResource(unlFile));
		reader.setEncoding("UTF-8");
		reader.setRecordSeparatorPolicy(new SimpleRecordSeparatorPolicy() {
			@Override
			public boolean isEndOfRecord(String record) {
				return !endsWithEscape(record);
			}

			@Override
			public String preProcess(String record) {
				return endsWithEscape(record) ? record + "\n" : record;
			}
		});
		reader.setLineMapper((line, lineNumber) -> splitUnlLine(line, delim));
		return reader;
	}

	/**
	 * Drops the delimiter after the last field, unless it is escaped.
	 */
	public static String stripTrailingDelimiter(String line, String delimiter) {
		if (line.endsWith(delimiter) && !endsWithEscape(line.substring(0, line.length() - delimiter.length()))) {
			return line.substring(0, line.length() - delimiter.length());
		}
		return line;
	}

	private static boolean endsWithEscape(String line) {
		int backslashes = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}

	/**
	 * Splits a line at the unescaped delimiters; e.g. "a^b\^c^^" with "^" gives [a, b\^c, ""].
	 */
	private static String[] splitUnlLine(String line, String delimiter) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				field.append(c).append(line.charAt(i + 1));
				i += 2;
			} else if (line.startsWith(delimiter, i)) {
				fields.add(field.toString());
				field.setLength(0);
				i += delimiter.length();
			} else {
				field.append(c);
				i++;
			}
		}
		// no delimiter after the last field: it counts as well
		if (field.length() > 0 || !line.endsWith(delimiter)) {
			fields.add(field.toString());
		}
		return fields.toArray(new String[0]);
	}
}
