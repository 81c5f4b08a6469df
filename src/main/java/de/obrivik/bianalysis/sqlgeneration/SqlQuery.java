package de.obrivik.bianalysis.sqlgeneration;

/**
 * An SQL statement with its parameters and their java.sql.Types, as JdbcTemplate takes them.
 */
public class SqlQuery {
    private final String sql;
    private final Object[] params;
    private final int[] types;

    public SqlQuery(String sql, Object[] params, int[] types) {
        this.sql = sql;
        this.params = params;
        this.types = types;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public int[] getTypes() {
        return types;
    }
}
