/*
 * Restricts a SQL query text. restrictSql parses it with JSqlParser, lets the StatementVisitor
 * walk the tree, and prints the changed tree back to SQL with StatementDeParser. The instance
 * holds the visitors, the restriction provider and the user, role and org unit, and the visitors
 * reach each other and the provider through its getters. Because the tree is cast to Select before
 * printing, a statement of any other kind ends in a ClassCastException.
 */
package de.obrivik.access;

import java.io.InputStream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

public class SqlAccessRestrictor {

	private SelectVisitor<Void> selectVisitor;
	private FromItemVisitor fromItemVisitor;
	private StatementVisitor statementVisitor;

	private SqlRestrictionProvider sqlRestrictionProvider;
	private String userName;
	private String roleName;
	private int orgunitLid;

	public enum Rechtekonzept {NONE, INLINE_SQL, ROW_LEVEL_SECURITY}

	public String getUserName() {
		return userName;
	}
	/**
	 * InlineSelectVisitor receives its own copy of the user and role in the constructor, so
	 * setting them later does not change what it passes to the provider.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	
	/**
	 * The mode is fixed at INLINE_SQL, so the constructor always creates an InlineSelectVisitor;
	 * with any other value getSelectVisitor would return null.
	 */
	public static final Rechtekonzept rechteModus = Rechtekonzept.INLINE_SQL;
	
	public SqlAccessRestrictor(SqlRestrictionProvider sqlRestrictionProvider, String userName, String roleName, int orgunitLid) {
		// Todo: Bei rechteModus 3 einen entsprechend anderen visitor ????
		if(rechteModus == Rechtekonzept.INLINE_SQL) {
			selectVisitor = new InlineSelectVisitor(this, userName, roleName, orgunitLid);
		}

		fromItemVisitor = new FromItemVisitor(this);
		statementVisitor = new StatementVisitor(this);

		this.sqlRestrictionProvider = sqlRestrictionProvider;

		this.userName = userName;
		this.roleName = roleName;
		this.orgunitLid = orgunitLid;
	}

	public FromItemVisitor getFromItemVisitor() {
		return fromItemVisitor;
	}

	public SelectVisitor<Void> getSelectVisitor() {
		return selectVisitor;
	}

	public StatementVisitor getStatementVisitor() {
		return statementVisitor;
	}

	public SqlRestrictionProvider getSqlRestrictionProvider() {
		return sqlRestrictionProvider;
	}

	public String restrictSql(String sql) throws JSQLParserException {
		// A null or blank text returns an empty string without being parsed.
		if(sql != null && !sql.isBlank()) {
			Statement statement = CCJSqlParserUtil.parse(sql);
			statement.accept(statementVisitor);
			StringBuilder builder = new StringBuilder();
			StatementDeParser deParser = new StatementDeParser(builder);
			deParser.visit((Select)statement);
			return builder.toString();
		}
		return "";
	}
	
	/**
	 * Unlike the String overload, this one has no empty check, and parsing reads from the stream
	 * directly.
	 */
	public String restrictSql(InputStream sql) throws JSQLParserException {
		Statement statement = CCJSqlParserUtil.parse(sql);
		statement.accept(statementVisitor);
		StringBuilder builder = new StringBuilder();
		StatementDeParser deParser = new StatementDeParser(builder);
		deParser.visit((Select)statement);
		return builder.toString();
	}

}
