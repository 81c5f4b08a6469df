/*
 * Checks against the database from TestDb that SqlAccessRestrictor rewrites a query so that a
 * table with a grant row returns only rows whose join column is among the granted ids, while other
 * tables, roles and CTE names are left alone. setUp builds a scratch schema with fact and orgunit
 * tables, copies fact into public, and writes two grant rows for access_test_user, role analyst,
 * orgunit 5; tearDown removes them. All tests share the static data source, template and provider,
 * so @BeforeAll must run first.
 */
package de.obrivik.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import de.obrivik.TestDb;

class SqlAccessRestrictorTest
{
	private static DataSource ds;
	private static JdbcTemplate jt;
	/**
	 * The provider exists from class load but can be used only after setUp gives it a data source
	 * and calls afterPropertiesSet.
	 */
	private static DbSqlRestrictionProvider provider = new DbSqlRestrictionProvider();

	@BeforeAll
	static void setUp() throws Exception
	{
		ds = TestDb.dataSource();
		jt = new JdbcTemplate(ds);
		// The data source must be set before afterPropertiesSet runs.
		provider.dataSource = ds;
		provider.afterPropertiesSet();
		// Drops come first so a run that aborted earlier does not make the creates fail. Fact
		// rows: orgunit 10 amount 5, orgunit 20 amount 7, orgunit 30 amount 11.
		jt.execute("DROP SCHEMA IF EXISTS access_test CASCADE; CREATE SCHEMA access_test;"
				+ "CREATE TABLE access_test.fact (id int, orgunit int, amount int);"
				+ "CREATE TABLE access_test.orgunit (lid int, name text);"
				+ "INSERT INTO access_test.fact VALUES (1, 10, 5), (2, 20, 7), (3, 30, 11);"
				+ "INSERT INTO access_test.orgunit VALUES (10, 'A'), (20, 'B'), (30, 'C');"
				+ "DROP TABLE IF EXISTS public.access_test_fact; CREATE TABLE public.access_test_fact AS SELECT * FROM access_test.fact");
		// Removing the user's old grant rows first keeps reruns from piling up duplicates.
		jt.update("DELETE FROM user_dimension_grants WHERE user_name = ?", "access_test_user");
		// Grants access_test.fact by join column orgunit with the granted ids as comma-separated
		// text "10, 30".
		jt.update("INSERT INTO user_dimension_grants(user_id, user_name, role_name, orgunit_lid, schema_name, table_name,"
				+ " join_column, granted_ids) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 1, "access_test_user", "analyst", 5,
				"access_test", "fact", "orgunit", "10, 30");
		// The public copy of fact is granted for orgunit 10 alone, so an unqualified read of it
		// counts one row.
		jt.update("INSERT INTO user_dimension_grants(user_id, user_name, role_name, orgunit_lid, schema_name, table_name,"
				+ " join_column, granted_ids) VALUES (1, 'access_test_user', 'analyst', 5, 'public', 'access_test_fact', 'orgunit', '10')");
	}

	@AfterAll
	static void tearDown()
	{
		jt.update("DELETE FROM user_dimension_grants WHERE user_name = ?", "access_test_user");
		jt.execute("DROP SCHEMA access_test CASCADE; DROP TABLE public.access_test_fact");
	}

	@Test
	void restrictsGrantedTablesAndLeavesOthers() throws Exception
	{
		// User, role and orgunit 5 match the grant rows written in setUp.
		SqlAccessRestrictor restrictor = new SqlAccessRestrictor(provider, "access_test_user", "analyst", 5);

		String sql = restrictor.restrictSql("SELECT o.name, f.amount FROM access_test.fact f"
				+ " JOIN access_test.orgunit o ON o.lid = f.orgunit ORDER BY o.name");

		List<String> rows = jt.query(sql, (rs, i) -> rs.getString(1) + "=" + rs.getInt(2));
		// Orgunits 10 and 30 are granted, so A=5 and C=11 remain and B=7 (orgunit 20) is gone.
		assertEquals(List.of("A=5", "C=11"), rows);
		// the orgunit table has no grant row and stays as it is
		assertEquals(3, jt.queryForObject(restrictor.restrictSql("SELECT count(*) FROM access_test.orgunit"), Integer.class));
		// another role of the same user has no grant row for the fact table either
		String other = new SqlAccessRestrictor(provider, "access_test_user", "other", 5)
				.restrictSql("SELECT count(*) FROM access_test.fact");
		// The role differs from the grant row's, so nothing is restricted and all 3 rows count.
		assertEquals(3, jt.queryForObject(other, Integer.class));
	}

	@Test
	void restrictsTablesInSubqueriesBesideCteNamesakesAndWithoutSchema() throws Exception
	{
		SqlAccessRestrictor restrictor = new SqlAccessRestrictor(provider, "access_test_user", "analyst", 5);

		// Both reads of fact in subqueries are restricted: the IN keeps orgunits 10 and 30 (A and
		// C), and the scalar count is 2 in each row.
		String sql = restrictor.restrictSql("SELECT o.name, (SELECT count(*) FROM access_test.fact) FROM access_test.orgunit o"
				+ " WHERE o.lid IN (SELECT orgunit FROM access_test.fact) ORDER BY o.name");
		assertEquals(List.of("A=2", "C=2"), jt.query(sql, (rs, i) -> rs.getString(1) + "=" + rs.getInt(2)));
		// a CTE of the same name doesn't stand for the table read with its schema
		sql = restrictor.restrictSql("WITH fact AS (SELECT 1) SELECT count(*) FROM access_test.fact");
		// 2, not 3: the schema-qualified table is restricted even though a CTE named fact exists.
		assertEquals(2, jt.queryForObject(sql, Integer.class));
		// a table named without schema is the one of the current schema
		assertEquals(1, jt.queryForObject(restrictor.restrictSql("SELECT count(*) FROM access_test_fact"), Integer.class));
	}
}
