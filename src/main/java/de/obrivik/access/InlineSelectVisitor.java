/*
 * Restricts a parsed query in place by replacing every real table in FROM and JOIN with the Select
 * that the SqlRestrictionProvider returns for the current user, role and org unit. The walk
 * descends into WITH bodies, parenthesized selects, set operations, joined groups and the
 * subqueries found in the select list, WHERE, HAVING and ON. cteNames is shared by the whole walk:
 * each visit registers the WITH names it declares before restricting its own FROM, then removes
 * them in a finally block. A CTE reference is therefore skipped only inside its scope, and the set
 * is reset even if the provider throws. Subqueries reached through FromItemVisitor come back into
 * this same instance, because it is the restrictor's select visitor.
 */
package de.obrivik.access;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.piped.FromQuery;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableStatement;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.select.WithItem;

public class InlineSelectVisitor implements SelectVisitor<Void> {

	private SqlAccessRestrictor sqlAccessRestrictor;
	private String userName;
	private String roleName;
	private int orgunitLid;
	/**
	 * Names of the CTEs visible at the current point of the walk; matching is exact and
	 * case-sensitive.
	 */
	private final Set<String> cteNames = new HashSet<>();
	// Sends the subqueries of the select list, WHERE, HAVING and ON back to this visitor
	private final ExpressionVisitorAdapter<Void> subselectVisitor = new ExpressionVisitorAdapter<>() {
		@Override
		public <S> Void visit(Select select, S context) {
			visitSelect(select, context);
			return null;
		}

		@Override
		public <S> Void visit(AnyComparisonExpression anyComparisonExpression, S context) {
			visitSelect(anyComparisonExpression.getSelect(), context);
			return null;
		}
	};
	
	public InlineSelectVisitor(SqlAccessRestrictor sqlAccessRestrictor, String userName, String roleName, int orgunitLid) {
		this.sqlAccessRestrictor = sqlAccessRestrictor;
		this.userName = userName;
		this.roleName = roleName;
		this.orgunitLid = orgunitLid;
	}

	@Override
	public <S> Void visit(ParenthesedSelect parenthesedSelect, S context) {
		Set<String> addedCteNames = new HashSet<>();
		try {
			visitWithItems(parenthesedSelect, addedCteNames, context);
			visitSelect(parenthesedSelect.getSelect(), context);
		} finally {
			cteNames.removeAll(addedCteNames);
		}
		return null;
	}

	@Override
	public <S> Void visit(PlainSelect plainSelect, S context) {
		// Handle CTEs (WITH items)
		Set<String> addedCteNames = new HashSet<>();
		try {
			visitWithItems(plainSelect, addedCteNames, context);

			FromItem fromItem = plainSelect.getFromItem();
			if (fromItem != null) {
				// restrictFromItem can return a different node, a Select in place of a Table, so
				// the result has to be written back into the query.
				plainSelect.setFromItem(restrictFromItem(fromItem));
			}

			restrictJoins(plainSelect.getJoins());
			plainSelect.getSelectItems().forEach(item -> restrictSubselects(item.getExpression()));
			restrictSubselects(plainSelect.getWhere());
			restrictSubselects(plainSelect.getHaving());
		} finally {
			cteNames.removeAll(addedCteNames);
		}

		return null;
	}

	/**
	 * Each CTE body is restricted before its name is registered. Later CTEs of the same WITH and
	 * the main query see the earlier names, but a CTE's own name is not yet known inside its body.
	 */
	private <S> void visitWithItems(Select select, Set<String> addedCteNames, S context) {
		if (select.getWithItemsList() != null) {
			for (WithItem<?> withItem : select.getWithItemsList()) {
				// Process the CTE's internal SELECT
				visitSelect(withItem.getSelect(), context);
				// Remember this CTE name so outer references remain untouched
				String name = withItem.getAlias() != null ? withItem.getAlias().getName() : withItem.getAliasName();
				// add returns false when an outer scope already declared the name; the name is
				// then not recorded, so leaving this scope keeps the outer entry in place.
				if (name != null && cteNames.add(name)) {
					addedCteNames.add(name);
				}
			}
		}
	}

	/**
	 * Other Select kinds, such as VALUES, pass through without change.
	 */
	private <S> void visitSelect(Select select, S context) {
		if (select instanceof PlainSelect) {
			visit((PlainSelect) select, context);
		} else if (select instanceof SetOperationList) {
			visit((SetOperationList) select, context);
		} else if (select instanceof ParenthesedSelect) {
			visit((ParenthesedSelect) select, context);
		}
	}

	/**
	 * A table is replaced unless it names a visible CTE. Parenthesized join groups are unwrapped
	 * and restricted recursively. Any other item, a subquery for example, goes to FromItemVisitor,
	 * is changed in place and is returned as the same node.
	 */
	private FromItem restrictFromItem(FromItem fromItem) {
		if (fromItem instanceof Table) {
			Table table = (Table) fromItem;
			// Only edit when it is not a reference to a CTE
			return isCteTable(table, cteNames) ? table : editFromItem(table);
		}
		if (fromItem instanceof ParenthesedFromItem) {
			ParenthesedFromItem parenthesedFromItem = (ParenthesedFromItem) fromItem;
			FromItem inner = parenthesedFromItem.getFromItem();
			if (inner != null) {
				parenthesedFromItem.setFromItem(restrictFromItem(inner));
			}
			restrictJoins(parenthesedFromItem.getJoins());
			return parenthesedFromItem;
		}
		if (fromItem != null) {
			fromItem.accept(sqlAccessRestrictor.getFromItemVisitor());
		}
		return fromItem;
	}

	private void restrictJoins(List<Join> joins) {
		if (joins != null) {
			for (Join join : joins) {
				FromItem fromItem = join.getFromItem();
				if (fromItem != null) {
					join.setFromItem(restrictFromItem(fromItem));
				}
				// ON conditions can hold subqueries, which are restricted like those in WHERE.
				join.getOnExpressions().forEach(this::restrictSubselects);
			}
		}
	}

	private void restrictSubselects(Expression expression) {
		if (expression != null) {
			expression.accept(subselectVisitor, null);
		}
	}

	private boolean isCteTable(Table table, Set<String> cteNames) {
		// a CTE name has no schema, so a schema-qualified table is always a real one
		String name = table.getName();
		// With WITH t AS (...) in scope, FROM t is kept while FROM hr.t is restricted.
		return name != null && table.getSchemaName() == null && cteNames.contains(name);
	}

	private FromItem editFromItem(Table table) {
		SqlRestrictionProvider sqlRestrictionProvider = sqlAccessRestrictor.getSqlRestrictionProvider();

		String tableName = table.getName();
		String schemaName = table.getSchemaName();
		// The table's own schema is passed, which is null for an unqualified name.
		Select select = sqlRestrictionProvider.getRestriction(userName, roleName, schemaName, tableName, orgunitLid);
		if (table.getAlias() != null) {
			// Copying the alias keeps outer references such as s.col valid: FROM hr.staff s
			// becomes (SELECT ...) AS s. Without an alias, the provider's own alias stays.
			select.setAlias(table.getAlias());
		}
		return select;
	}

	@Override
	public <S> Void visit(FromQuery fromQuery, S context) {
		System.out.println("SelectVisitor.FromQuery should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(SetOperationList setOpList, S context) {
		Set<String> addedCteNames = new HashSet<>();
		try {
			visitWithItems(setOpList, addedCteNames, context);
			if (setOpList.getSelects() != null) {
				for (Select select : setOpList.getSelects()) {
					visitSelect(select, context);
				}
			}
		} finally {
			cteNames.removeAll(addedCteNames);
		}
		return null; 
	}

	/**
	 * Only the body is restricted here; CTE names are registered by visitWithItems, not by this
	 * method.
	 */
	@Override
	public <S> Void visit(WithItem<?> withItem, S context) {
		visitSelect(withItem.getSelect(), context);
		return null; 
	}

	@Override
	public <S> Void visit(Values values, S context) {
		System.out.println("SelectVisitor.Values should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(LateralSubSelect lateralSubSelect, S context) {
		// A lateral subquery is a ParenthesedSelect, so its own WITH items and its body are
		// handled the same way.
		visit((ParenthesedSelect) lateralSubSelect, context);
		return null; 
	}

	@Override
	public <S> Void visit(TableStatement tableStatement, S context) {
		System.out.println("SelectVisitor.TableStatement should not be printed ");
		return null; 
	}

}
