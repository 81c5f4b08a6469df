/*
 * Loads rows of string fields into one database table, converting each field by the SQL type of
 * its column as reported by JDBC metadata. beforeStep must run before any write: it reads the
 * column types, builds an INSERT with one placeholder per column, counts those placeholders and
 * installs the setter that binds each row, then optionally truncates the table. The INSERT names
 * no columns, so fields must arrive in the order the metadata lists the columns.
 * afterPropertiesSet is empty, so all setup waits for beforeStep.
 */
package de.obrivik.spring.batch.writer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.database.ItemPreparedStatementSetter;
import org.springframework.batch.item.database.JdbcBatchItemWriter;
import org.springframework.batch.item.database.JdbcParameterUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TypeinferringJdbcBatchItemWriter extends JdbcBatchItemWriter<String[]>  implements StepExecutionListener {

    /**
     * SQL type codes in the order getColumns returned them; entry i types field i and placeholder
     * i + 1.
     */
    List<Integer>	columnTypes;
    private DataSource dataSource;
    private String tableName;
    private boolean truncate;
    /**
     * DateUtils.parseDate tries these patterns in order, and the first one that parses wins. So
     * dd.MM.yy comes before dd.MM.yyyy, which would read the year 24 of 01.03.24 as it stands;
     * dd.MM.yy takes a four-digit year as it stands too.
     */
    public static final String[] DATE_FORMATS = new String[] {"yyyy-MM-dd", "dd.MM.yy", "dd.MM.yyyy", "yyyy-MM-dd HH:mm:ss",};
    /**
     * Also used for TIME columns, so a time value needs a full date and time; a bare "12:30:00"
     * matches neither pattern, parseDate throws, and the catch below turns that into a failed row.
     */
    public static final String[] TIMESTAMP_FORMATS = new String[] {"yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy HH:mm:ss"};

    public TypeinferringJdbcBatchItemWriter(DataSource dataSource, String tableName, boolean truncate) {
        super();
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.truncate = truncate;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Hands the data source to the parent writer, which builds its JdbcTemplate from it.
        setDataSource(dataSource);
        setSqlAndColumnTypes();
        List<String> namedParameters = new ArrayList<>();
        // Counts the placeholders in the generated INSERT; for a three-column table "VALUES
        // (?,?,?)" gives 3.
        parameterCount = JdbcParameterUtils.countParameterPlaceholders(sql, namedParameters);
        setItemPreparedStatementSetter(new ItemPreparedStatementSetter<String[]>() {
            
                @Override
                public void setValues(String[] item, PreparedStatement ps) throws SQLException {
		    // A row is bound only if its field count matches both the column count and the
		    // placeholder count; a four-field row for a three-column table is rejected before
		    // anything is bound.
		    if (item.length == columnTypes.size() && item.length == parameterCount) {
			for (int i = 0; i < item.length; i++) {
			    try {
				int type = columnTypes.get(i);
				// An empty field becomes NULL for every column type, including text, so an empty
				// string cannot be stored.
				if (item[i].isEmpty()) {
				    ps.setNull(i + 1, type);
				} else if (type == Types.DATE) {
				    Date d = new Date(DateUtils.parseDate(item[i], DATE_FORMATS).getTime());
				    ps.setDate(i + 1, d);
				} else if (type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE || type == Types.TIME
					|| type == Types.TIME_WITH_TIMEZONE) {
				    Timestamp t = new Timestamp(DateUtils.parseDate(item[i], TIMESTAMP_FORMATS).getTime());
				    ps.setTimestamp(i + 1, t);
				} else if (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR) {
				    // Backslash sequences in text fields are turned into the characters they name,
				    // so the two characters \n become a line break.
				    ps.setString(i + 1, StringEscapeUtils.unescapeJava(item[i]));
				} else {
				    // A blank field becomes NULL; otherwise the trimmed text goes to setObject
				    // with the target type, so " 42 " reaches an INTEGER column as "42" and the
				    // driver converts it.
				    if (item[i].trim().isEmpty()) {
					ps.setNull(i + 1, type);
				    } else {
					ps.setObject(i + 1, item[i].trim(), type);
				    }
				}
			    } catch (Exception e) {
				// Any failure, parse errors included, is logged and rethrown with the 1-based
				// field number and the whole row, which ends the write.
				logger.error(e);
				throw new RuntimeException("Couldn't load unl file into table " + tableName + " item nr. "
					+ (i + 1) + ": '" + item[i] + "' in line: [" + String.join(",", item) + "]", e);
			    }
			}
		    } else {
			String error = String.format(
				"Prepared statment count wrong!\nParameters: %d\nColumn types: %d\nItem length: %d\nItem: %s",
				parameterCount, columnTypes.size(), item.length, String.join("| ", Arrays.asList(item)));
			logger.error(error);
			throw new RuntimeException(error);
		    }
		}
	    });

        // Runs after setup and before any item is written, through a separate JdbcTemplate on the
        // same data source.
        if (this.truncate) {
            JdbcTemplate jt = new JdbcTemplate(dataSource);
            jt.execute("truncate table " + tableName);
        }

    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Returning null leaves the step's exit status unchanged.
        return null;
    }

    @Override
    public void afterPropertiesSet() {

    }

    /**
     * No catalog or schema is given, so getColumns matches the table name in every schema and
     * lists all their columns together.
     */
    private void setSqlAndColumnTypes() {
        List<Integer> dataTypes = new ArrayList<>();
        try (Connection con = dataSource.getConnection()) {
            DatabaseMetaData dbm = con.getMetaData();
            try (ResultSet rs = dbm.getColumns(null, null, tableName, null)) {
                while (rs.next()) {
                    dataTypes.add(rs.getInt("DATA_TYPE"));
                }
            }
        } catch (SQLException e) {
            // On failure the error is only logged; columnTypes keeps whatever was read, possibly
            // nothing, and the SQL is still built from it.
            logger.error("Error getting connection", e);
        }
        this.columnTypes = dataTypes;
        String[] placeHolders = new String[dataTypes.size()];
        Arrays.fill(placeHolders, "?");
        // Three columns in table t give "INSERT INTO t VALUES (?,?,?)".
        String sqlPreparedStatement = "INSERT INTO " + tableName + " VALUES (" + StringUtils.join(placeHolders, ',') + ")";
        this.setSql(sqlPreparedStatement);
    }
}
