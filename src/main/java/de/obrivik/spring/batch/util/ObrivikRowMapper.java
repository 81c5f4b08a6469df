package de.obrivik.spring.batch.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result row to one line of text in the given format.
 */
public class ObrivikRowMapper implements RowMapper<String> {

	/**
	 * The unl line: every field followed by "^", NULL as an empty field, and "^", backslash and
	 * line breaks escaped with a backslash (read back by BatchUtils.createCsvReaderIfx and by COPY
	 * in text format).
	 */
	public static CSVFormat format_ifx = CSVFormat.Builder.create().setDelimiter(BatchUtils.DEFAULT_DELIMITER).setEscape('\\').setQuote(null)
			.setQuoteMode(QuoteMode.NONE).setNullString("").setTrailingDelimiter(true).setRecordSeparator("").build();

	private final CSVFormat format;

	public ObrivikRowMapper(CSVFormat format) {
		this.format = format;
	}

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		int columnCount = rs.getMetaData().getColumnCount();
		Object[] values = new Object[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// the database's own text form, e.g. yyyy-MM-dd for dates
			values[i] = rs.getString(i + 1);
		}
		return format.format(values);
	}
}
