/*
 * Rewrites a plain select so that every table named directly in its FROM and JOIN clauses points
 * to a schema suffixed with the user name. Other FROM and JOIN items are handed to the shared
 * FromItemVisitor, which forwards subqueries to the restrictor's select visitor rather than
 * necessarily to this one. The select list and the WHERE, HAVING and ON conditions are not
 * visited. Every other select kind only prints a message to standard output and is left unchanged.
 */
package de.obrivik.access;

import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.piped.FromQuery;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableStatement;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.select.WithItem;

public class SchemaSelectVisitor implements SelectVisitor<Void> {

	private SqlAccessRestrictor sqlAccessRestrictor;
	private String userName;
	private String roleName;
	
	public SchemaSelectVisitor(SqlAccessRestrictor sqlAccessRestrictor, String userName, String roleName) {
		this.sqlAccessRestrictor = sqlAccessRestrictor;
		this.userName = userName;
		this.roleName = roleName;
	}

	@Override
	public <S> Void visit(ParenthesedSelect parenthesedSelect, S context) {
		System.out.println("SelectVisitor.ParenthesedSelect should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(PlainSelect plainSelect, S context) {
		System.out.println("SelectVisitor.PlainSelect should not be printed ");

		FromItemVisitor fromItemVisitor = sqlAccessRestrictor.getFromItemVisitor();

		FromItem fromItem = plainSelect.getFromItem();
		// The Table is changed in place and returned as the same object, so setFromItem stores the
		// node it already holds.
		if (fromItem instanceof Table) {
			plainSelect.setFromItem(editFromItem((Table)plainSelect.getFromItem()));
		} else if (fromItem != null) {
			fromItem.accept(fromItemVisitor);
		}

		List<Join> joins = plainSelect.getJoins();
		if (joins != null) {
			for(Join join:joins) {
				// Each joined item is handled like the main FROM item, in list order.
				FromItem joinItem = join.getFromItem();
				if (joinItem instanceof Table) {
					join.setFromItem(editFromItem((Table)join.getFromItem()));
				} else {
					joinItem.accept(fromItemVisitor);
				} 
			}
		}


		return null;
	}
	
	// Redirects the table to the user specific schema
	private FromItem editFromItem(Table table) {
		// With schema hr and user name u1, hr.staff becomes hr_u1.staff.
		table.setSchemaName(table.getSchemaName() + "_" + userName);
		return table;
	}

	@Override
	public <S> Void visit(FromQuery fromQuery, S context) {
		System.out.println("SelectVisitor.FromQuery should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(SetOperationList setOpList, S context) {
		System.out.println("SelectVisitor.SetOperationList should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(WithItem<?> withItem, S context) {
		System.out.println("SelectVisitor.WithItem<?> should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(Values values, S context) {
		System.out.println("SelectVisitor.Values should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(LateralSubSelect lateralSubSelect, S context) {
		System.out.println("SelectVisitor.LateralSubSelect should not be printed ");
		return null; 
	}

	@Override
	public <S> Void visit(TableStatement tableStatement, S context) {
		System.out.println("SelectVisitor.TableStatement should not be printed ");
		return null; 
	}

}
