/*
 * Turns the grant rows stored for one user, role, table and org unit into a filtered derived table
 * that can stand in for that table in a query. getRestriction reads the rows through a
 * JdbcTemplate, turns each row into one condition, joins the conditions with AND and parses the
 * resulting text with JSqlParser. The template is built in afterPropertiesSet from the injected
 * DataSource, so lookups work only after Spring has initialized the bean. Database failures and
 * parse failures both surface as IllegalStateException.
 */
package de.obrivik.access;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Service;

@Service
public class DbSqlRestrictionProvider implements SqlRestrictionProvider, InitializingBean {

	@Autowired
    DataSource dataSource;

	private JdbcTemplate jdbcTemplate;
	
    @Override
    public Select getRestriction(String username, String userrole, String schemaName, String tableName, int orgunitLid) {

        try {
			// A null schema name makes COALESCE fall back to the connection's current_schema().
			String lookupSql = "SELECT granted_ids, join_column FROM user_dimension_grants"
			    + " WHERE user_name = ? AND role_name = ? AND schema_name = COALESCE(?, current_schema()) AND table_name = ? AND orgunit_lid = ?";

			SqlRowSet result = jdbcTemplate.queryForRowSet(lookupSql,
			    new Object[] {username, userrole, schemaName, tableName, orgunitLid});

			List<String> restrictions = new ArrayList<>();
			while(result.next()) {
			    String grantedIds = result.getString("granted_ids");
			    String joinColumn = result.getString("join_column");
			    
			    // A grant row without any granted ids denies access by using a condition that always fails
			    if (grantedIds == null || grantedIds.isBlank()) {
			        restrictions.add("1 = 0");
			    } else {
			        // For join_column dept_id and granted_ids 3,7 this adds dept_id IN (3,7), with
			        // the ids inserted as text.
			        restrictions.add(String.format("%s IN (%s)", joinColumn, grantedIds));
			    }
			}
			
			// With no grant rows the WHERE stays empty and the table comes back unfiltered;
			// several rows are combined with AND, so a row must pass every grant.
			String whereClause = "";
            if(!restrictions.isEmpty()) {
            	whereClause = " WHERE " + String.join(" AND ", restrictions);
            }
			
			// a table named without schema stays so, and is found as in the given SQL
			String table = schemaName == null ? tableName : schemaName + "." + tableName;
			// For schema hr, table staff and one grant dept_id with 3,7 this gives (SELECT * FROM
			// hr.staff WHERE dept_id IN (3,7)) AS staff, and the alias keeps outer references to
			// the bare table name working.
			String resultSql = String.format("(SELECT * FROM %s%s) AS %s", table, whereClause,  tableName );

			return (Select) CCJSqlParserUtil.parse(resultSql);
        
        } catch (DataAccessException e) {
			throw new IllegalStateException("Restriction lookup failed", e);
		} catch (JSQLParserException e) {
			throw new IllegalStateException("Generated restriction SQL is invalid", e);
		}
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
