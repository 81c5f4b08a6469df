/*
 * Passes the subquery kinds of FROM item back to the select visitor held by the shared
 * SqlAccessRestrictor, so a nested query is restricted by the same rules and state as the outer
 * one. The select visitors call it for items they do not handle themselves. Plain tables, table
 * functions, VALUES, TABLE statements, piped queries and parenthesized join groups only print a
 * message to standard output and are left unchanged.
 */
package de.obrivik.access;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.piped.FromQuery;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.TableStatement;
import net.sf.jsqlparser.statement.select.Values;

public class FromItemVisitor implements net.sf.jsqlparser.statement.select.FromItemVisitor<Void> {

	private SqlAccessRestrictor sqlAccessRestrictor;
	
	public FromItemVisitor(SqlAccessRestrictor sqlAccessRestrictor) {
		this.sqlAccessRestrictor = sqlAccessRestrictor;
	}

	/**
	 * Both select visitors rewrite tables themselves before reaching this visitor, so a Table that
	 * arrives here is not restricted.
	 */
	@Override
	public <S> Void visit(Table table, S context) {
		System.out.println("FromItemVisitor.Table should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(ParenthesedSelect selectBody, S context) {
		sqlAccessRestrictor.getSelectVisitor().visit(selectBody, context);
		return null;
	}

	/**
	 * A lateral subquery is itself a parenthesized select, so it takes the same path as any other
	 * subquery.
	 */
	@Override
	public <S> Void visit(LateralSubSelect lateralSubSelect, S context) {
		sqlAccessRestrictor.getSelectVisitor().visit(lateralSubSelect, context);
		return null;
	}

	@Override
	public <S> Void visit(TableFunction tableFunction, S context) {
		System.out.println("FromItemVisitor. should not be printed ");
		return null;
	}
	
	/**
	 * InlineSelectVisitor unwraps parenthesized join groups itself; a group that arrives here is
	 * printed and kept as it is.
	 */
	@Override
	public <S> Void visit(ParenthesedFromItem parenthesedFromItem, S context) {
		System.out.println("FromItemVisitor.ParenthesedFromItem should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Values values, S context) {
		System.out.println("FromItemVisitor. should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(PlainSelect plainSelect, S context) {
		sqlAccessRestrictor.getSelectVisitor().visit(plainSelect, context);
		return null;
	}

	@Override
	public <S> Void visit(SetOperationList setOperationList, S context) {
		sqlAccessRestrictor.getSelectVisitor().visit(setOperationList, context);
		return null;
	}

	@Override
	public <S> Void visit(TableStatement tableStatement, S context) {
		System.out.println("FromItemVisitor. should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(FromQuery fromQuery, S context) {
		System.out.println("FromItemVisitor. should not be printed ");
		return null;
	}

}
