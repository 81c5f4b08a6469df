/*
 * Supplies the Select that replaces one table in a query, given the user, role, schema, table name
 * and org unit.
 */
package de.obrivik.access;

import net.sf.jsqlparser.statement.select.Select;

public interface SqlRestrictionProvider {
    Select getRestriction( String username, String userrole, String schemaName, String tableName, int orgunitLid);
}
