package de.obrivik.db;

import com.zaxxer.hikari.SQLExceptionOverride;

import java.sql.SQLException;

/**
 * Override HikariCP behavior for specific SQL states.
 * Prevents connection eviction for SQL states that leave the connection usable.
 */
public class HikariSqlExceptionOverride implements SQLExceptionOverride
{
    @java.lang.Override
    public SQLExceptionOverride.Override adjudicate(SQLException sqlException)
    {
        // The default verdict is kept for every other SQL state, so the usual eviction rules still
        // apply there.
        SQLExceptionOverride.Override override = SQLExceptionOverride.super.adjudicate(sqlException);

        // May be null; calling equals on the literals keeps a null state from matching.
        String sqlState = sqlException.getSQLState();

        // Do NOT evict connection for:
        // 0A000 - Feature not supported
        // IX000
        boolean doNotEvict = "0A000".equals(sqlState) || "IX000".equals(sqlState);

        return doNotEvict ? SQLExceptionOverride.Override.DO_NOT_EVICT : override;
    }
}
