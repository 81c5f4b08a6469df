/*
 * Dispatches a parsed JSqlParser statement by its concrete type and passes only a SELECT on to the
 * select visitor from the shared SqlAccessRestrictor, which does the further walk over the query.
 * Every other statement type prints a fixed message naming that type to standard output and
 * returns at once, without looking into the statement's contents. Every handler returns null, and
 * the generic context argument is ignored throughout.
 */
package de.obrivik.access;

import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.Commit;
import net.sf.jsqlparser.statement.CreateFunctionalStatement;
import net.sf.jsqlparser.statement.DeclareStatement;
import net.sf.jsqlparser.statement.DescribeStatement;
import net.sf.jsqlparser.statement.ExplainStatement;
import net.sf.jsqlparser.statement.IfElseStatement;
import net.sf.jsqlparser.statement.PurgeStatement;
import net.sf.jsqlparser.statement.ResetStatement;
import net.sf.jsqlparser.statement.RollbackStatement;
import net.sf.jsqlparser.statement.SavepointStatement;
import net.sf.jsqlparser.statement.SetStatement;
import net.sf.jsqlparser.statement.ShowColumnsStatement;
import net.sf.jsqlparser.statement.ShowStatement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.UnsupportedStatement;
import net.sf.jsqlparser.statement.UseStatement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterSession;
import net.sf.jsqlparser.statement.alter.AlterSystemStatement;
import net.sf.jsqlparser.statement.alter.RenameTableStatement;
import net.sf.jsqlparser.statement.alter.sequence.AlterSequence;
import net.sf.jsqlparser.statement.analyze.Analyze;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.schema.CreateSchema;
import net.sf.jsqlparser.statement.create.sequence.CreateSequence;
import net.sf.jsqlparser.statement.create.synonym.CreateSynonym;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.delete.ParenthesedDelete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.grant.Grant;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.insert.ParenthesedInsert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.refresh.RefreshMaterializedViewStatement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.show.ShowIndexStatement;
import net.sf.jsqlparser.statement.show.ShowTablesStatement;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.ParenthesedUpdate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;

/**
 * Esta clase visita al SQL y verifica las restricciones de acceso a uno o varios datasets
 *
 */
public class StatementVisitor implements net.sf.jsqlparser.statement.StatementVisitor<Void>{
	/**
	 * Set once by the constructor and read only by visit(Select); it is not checked for null here,
	 * so a null restrictor fails only when a SELECT is visited.
	 */
	private SqlAccessRestrictor sqlAccessRestrictor;

	public StatementVisitor(SqlAccessRestrictor sqlAccessRestrictor) {
		this.sqlAccessRestrictor = sqlAccessRestrictor;
	}

	/**
	 * This is the pattern shared by every handler except visit(Select): print a fixed message with
	 * the statement type and return null, leaving the statement and its children unvisited.
	 */
	@Override
	public <S> Void visit(Analyze analyze, S context) {
		System.out.println("StatementVisitor.Analyze should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(SavepointStatement savepointStatement, S context) {
		System.out.println("StatementVisitor.SavepointStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(RollbackStatement rollbackStatement, S context) {
		System.out.println("StatementVisitor.RollbackStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Comment comment, S context) {
		System.out.println("StatementVisitor.Comment should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Commit commit, S context) {
		System.out.println("StatementVisitor.Commit should not be printed ");
		return null;
	}

	/**
	 * A DELETE's WHERE clause or subqueries are not walked here, so no select visitor sees any
	 * SELECT nested inside it.
	 */
	@Override
	public <S> Void visit(Delete delete, S context) {
		System.out.println("StatementVisitor.Delete should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Update update, S context) {
		System.out.println("StatementVisitor.Update should not be printed ");
		return null;

	}

	/**
	 * An INSERT that takes its rows from a SELECT is handled the same way; its select part is not
	 * passed on.
	 */
	@Override
	public <S> Void visit(Insert insert, S context) {
		System.out.println("StatementVisitor.Insert should not be printed ");
		return null;
		
	}

	@Override
	public <S> Void visit(Drop drop, S context) {
		System.out.println("StatementVisitor.Drop should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(Truncate truncate, S context) {
		System.out.println("StatementVisitor.Truncate should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(CreateIndex createIndex, S context) {
		System.out.println("StatementVisitor.CreateIndex should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(CreateSchema createSchema, S context) {
		System.out.println("StatementVisitor.CreateSchema should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(CreateTable createTable, S context) {
		System.out.println("StatementVisitor.CreateTable should not be printed ");
		return null;
	}

	/**
	 * The query that defines the view is not visited, so no select visitor sees the tables it
	 * reads.
	 */
	@Override
	public <S> Void visit(CreateView createView, S context) {
		System.out.println("StatementVisitor.CreateView should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(AlterView alterView, S context) {
		System.out.println("StatementVisitor.AlterView should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(RefreshMaterializedViewStatement materializedView, S context) {
		System.out.println("StatementVisitor.RefreshMaterializedViewStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Alter alter, S context) {
		System.out.println("StatementVisitor.Alter should not be printed ");
		return null;

	}

	/**
	 * A Statements object holding several statements is not split up, so none of them is
	 * dispatched, not even a contained SELECT.
	 */
	@Override
	public <S> Void visit(Statements stmts, S context) {
		System.out.println("StatementVisitor.Statements should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Execute execute, S context) {
		System.out.println("StatementVisitor.Execute should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(SetStatement set, S context) {
		System.out.println("StatementVisitor.SetStatement should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(ResetStatement reset, S context) {
		System.out.println("StatementVisitor.ResetStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(ShowColumnsStatement showColumns, S context) {
		System.out.println("StatementVisitor.ShowColumnsStatement should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(ShowIndexStatement showIndex, S context) {
		System.out.println("StatementVisitor.ShowIndexStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(ShowTablesStatement showTables, S context) {
		System.out.println("StatementVisitor.ShowTablesStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(Merge merge, S context) {
		System.out.println("StatementVisitor.Merge should not be printed ");
		return null;

	}

	/**
	 * The only handler that delegates; the whole SELECT, including set operations and subqueries
	 * as far as the select visitor follows them, goes through the restrictor's visitor.
	 */
	@Override
	public <S> Void visit(Select select, S context) {
		// The visitor is requested from the restrictor on each call, so whatever instance the
		// restrictor hands out at that moment is the one used.
		SelectVisitor<Void> selectVisitor = this.sqlAccessRestrictor.getSelectVisitor();
		// The context received here is not passed on; the select visitor always gets null as its
		// context.
		select.accept(selectVisitor,null);

		// Any result of the select walk is dropped, so the caller learns nothing from this return
		// value.
		return null;

	}

	@Override
	public <S> Void visit(Upsert upsert, S context) {
		System.out.println("StatementVisitor.Upsert should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(UseStatement use, S context) {
		System.out.println("StatementVisitor.UseStatement should not be printed ");
		return null;
	}

	/**
	 * A block's inner statements are not dispatched one by one, so a SELECT inside it is not
	 * visited.
	 */
	@Override
	public <S> Void visit(Block block, S context) {
		System.out.println("StatementVisitor.Block should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(DescribeStatement describe, S context) {
		System.out.println("StatementVisitor.DescribeStatement should not be printed ");
		return null;

	}

	/**
	 * The statement being explained is not visited; only the message is printed.
	 */
	@Override
	public <S> Void visit(ExplainStatement explainStatement, S context) {
		System.out.println("StatementVisitor.ExplainStatement should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(ShowStatement showStatement, S context) {
		System.out.println("StatementVisitor.ShowStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(DeclareStatement declareStatement, S context) {
		System.out.println("StatementVisitor.DeclareStatement should not be printed ");
		return null;

	}

	@Override
	public <S> Void visit(Grant grant, S context) {
		System.out.println("StatementVisitor.Grant should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(CreateSequence createSequence, S context) {
		System.out.println("StatementVisitor.CreateSequence should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(AlterSequence alterSequence, S context) {
		System.out.println("StatementVisitor.AlterSequence should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(CreateFunctionalStatement createFunctionalStatement, S context) {
		System.out.println("StatementVisitor.CreateFunctionalStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(CreateSynonym createSynonym, S context) {
		System.out.println("StatementVisitor.CreateSynonym should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(AlterSession alterSession, S context) {
		System.out.println("StatementVisitor.AlterSession should not be printed ");
		return null;
	}

	/**
	 * Neither branch of the IF/ELSE is visited, so statements inside either branch reach no
	 * visitor.
	 */
	@Override
	public <S> Void visit(IfElseStatement ifElseStatement, S context) {
		System.out.println("StatementVisitor.IfElseStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(RenameTableStatement renameTableStatement, S context) {
		System.out.println("StatementVisitor.RenameTableStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(PurgeStatement purgeStatement, S context) {
		System.out.println("StatementVisitor.PurgeStatement should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(AlterSystemStatement alterSystemStatement, S context) {
		System.out.println("StatementVisitor.AlterSystemStatement should not be printed ");
		return null;
	}

	/**
	 * Statements the parser could not classify get the same print-and-return handling as the known
	 * types.
	 */
	@Override
	public <S> Void visit(UnsupportedStatement unsupportedStatement, S context) {
		System.out.println("StatementVisitor.UnsupportedStatement should not be printed ");
		return null;
	}

	/**
	 * The parenthesized forms of INSERT, UPDATE and DELETE have their own handlers, each with the
	 * same print-and-return body as the plain forms.
	 */
	@Override
	public <S> Void visit(ParenthesedInsert parenthesedInsert, S context) {
		System.out.println("StatementVisitor.ParenthesedInsert should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(ParenthesedUpdate parenthesedUpdate, S context) {
		System.out.println("StatementVisitor.ParenthesedUpdate should not be printed ");
		return null;
	}

	@Override
	public <S> Void visit(ParenthesedDelete parenthesedDelete, S context) {
		System.out.println("StatementVisitor.ParenthesedDelete should not be printed ");
		return null;
	}
}
