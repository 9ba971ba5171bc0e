/*
 * Builds a filter expression tree over the columns of a wrapped select and turns it, with sort
 * order and optional paging, into JDBC prepared statements for selecting, counting or
 * insert-from-select. Callers create nodes through the factory methods and join them with multi,
 * binary, unary or native nodes. They install one tree with setRootExpression before calling
 * toSql, toCountSql or toInsertSql. Each node writes SQL text with '?' markers in toSql and later
 * binds its values in setValues in the same left-to-right order, so the two walks must stay in
 * step. Binding starts after the select parameters held in pars, which are filled once on first
 * use; paging values, when enabled, are bound after the filter values.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmExpressionCompiler;
import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlOperator;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlValueAdapter;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlDebugger;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlParameterValues;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Class represents the filter expression tree and methods
 * for creating nodes, setting values etc.
 */
public class RdmFilterDefinition {

	/**
	 * Contract shared by every tree node: toSql produces the text and setValues fills the matching
	 * '?' markers, each returning where the next node continues.
	 */
	public static interface IRdmExpressionNode {

		/**
		 * Implementations here use pb only as a factory through createBuilder and return a new
		 * builder. A non-null columnAlias is prefixed to column names, as toInsertSql does with
		 * "a".
		 */
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb);

		/**
		 * Starts setting values for stmt from index currentOrder.
		 * @param currentOrder index where start
		 * @param valueAdapter
		 * @param stmt prepared statement
		 * @return index after last set value
		 * @throws SQLException
		 */
		public int setValues(int currentOrder, IRdmSqlValueAdapter valueAdapter, PreparedStatement stmt) throws SQLException;
	}

	/** Expression can be whole filter expression, value or column. */
	public static interface IRdmExpression extends IRdmExpressionNode {
	}

	/**
	 * Boolean condition nodes: only these can be set as the root or added to a multi operator.
	 * IRdmExpression covers operands such as columns, literals and null.
	 */
	public static interface IRdmFilterExpression extends IRdmExpressionNode {
	}


	/**
	 * A group node whose children are appended after creation; its operator string is resolved
	 * once, when createMultiOperator builds it.
	 */
	public static interface IRdmMultiOperator extends IRdmFilterExpression {

		public void addExpression(IRdmFilterExpression expr);

	}

	/**
	 * A condition written as SQL text whose $name$ place holders are filled by expressions; in
	 * NativeExpression the fill follows the order of addExpression calls, not the id.
	 */
	public static interface IRdmNativeExpression extends IRdmFilterExpression {
		/**
		 * Adds expression to native expression on place which contains parameter id.
		 * @param paramId parameter id
		 * @param expr expression
		 */
		public abstract void addExpression(String paramId, IRdmExpression expr);

		/**
		 * @return place holders for filled expressions
		 */
		public Collection<String> getPlaceHolders();
	}


	/**
	 * Condition rendered as the where clause; null means no where clause and nothing bound beyond
	 * the select parameters.
	 */
	private IRdmExpressionNode root;

	/**
	 * Used by the constructor without offset and count: binds no paging values, asks for no
	 * default ordering and reports that no paging is required.
	 */
	private static class NoPaging implements IPaging {
		@Override
		public void setPaging(IRdmFilterDefinitionSpi filterSpi, int currentIndex, PreparedStatement stmt, long[] outCount) throws SQLException {
			// do nothing
		}

		@Override
		public IRdmTableNaturalColumn getDefaultOrderColumn(boolean directSql, IRdmTableNaturalColumn[] columns) {
			return null;
		}

		@Override
		public boolean pagingRequired() {
			return false;
		}

	}

	/**
	 * Paging over the filtered rows. A negative count binds nothing and reports no paging, but the
	 * first column is still offered as default order.
	 */
	private static class Paging implements IPaging {
		private int offset;
		private int count;

		Paging(int offset, int count) {
			this.offset = offset;
			this.count = count;
		}

		@Override
		public void setPaging(IRdmFilterDefinitionSpi filterSpi, int currentIndex, PreparedStatement stmt, long[] outCount) throws SQLException {
			if (count >= 0) {
				int computedOffset = offset;
				// A negative offset counts back from the end when the total row count is passed in
				// outCount. Example: offset -1, count 10, outCount[0] 95 gives -1 + max(0, 86) =
				// 85, so setCounts receives 86 and 95; offset 20, count 10 gives 21 and 30. The
				// compound assignment narrows the long sum back to int.
				if (computedOffset < 0 && outCount != null) {
					// if offset is negative we start to calculate from the last page
					computedOffset += Math.max(0, outCount[0] - count + 1);
				}
				// currentIndex is the first free parameter index after the filter values, so the
				// paging values are bound after them.
				filterSpi.setCounts(stmt, computedOffset + 1, count + computedOffset, currentIndex);
			}

		}

		@Override
		public IRdmTableNaturalColumn getDefaultOrderColumn(boolean directSql, IRdmTableNaturalColumn[] columns) {
			// Wrapped selects fall back to ordering by the first column when computeOrders finds
			// no other order; direct SQL gets none.
			return directSql ? null : columns[0];
		}

		@Override
		public boolean pagingRequired() {
			return count >= 0;
		}
	}

	/**
	 * Chosen once by the constructor; it decides default ordering, whether topSelect is asked for
	 * paging and which paging values are bound.
	 */
	private final IPaging paging;

	/**
	 * Explicit sort columns in the order added; computeOrders puts them before any default ones.
	 */
	private final List<RdmFilterOrderColumn> orders = new ArrayList<>();

	private final IRdmFilterDefinitionSpi filterSpi;

	/**
	 * Columns that getColumn searches by name; the paging default order uses the first one.
	 */
	private final IRdmTableNaturalColumn[] columns;

	/**
	 * When true, the select text is used as is instead of being wrapped in select ... from (...)
	 * a, and distinct is rejected.
	 */
	private final boolean directSql;

	/**
	 * When not null, these are appended ascending after the explicit orders, even when explicit
	 * orders exist.
	 */
	private final IRdmTableNaturalColumn[] defaultOrderColumns;

	private final static IRdmSqlValueAdapter DEFAULT_VALUE_ADAPTER = IRdmSqlValueAdapter.DEFAULT_VALUE_ADAPTER;

	/**
	 * Select parameters written into pars on first use, at indices from 1 in iteration order; may
	 * be null.
	 */
	private final Collection<IRdmSelect.RdmSelectParameter> parameters;

	private final IRdmStatementsInternal statements;


	/**
	 * Paged form with directSql false.
	 */
	public RdmFilterDefinition(int offset, int count, IRdmFilterDefinitionSpi filterSpi, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmStatementsInternal statements) {
		this(offset, count, filterSpi, columns, false, defaultOrderColumns, parameters, statements);
	}

	/**
	 * Unpaged form.
	 */
	public RdmFilterDefinition(IRdmFilterDefinitionSpi filterSpi, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmStatementsInternal statements) {
		this(new NoPaging(), filterSpi, columns, false, defaultOrderColumns, parameters, statements);
	}

	public RdmFilterDefinition(int offset, int count, IRdmFilterDefinitionSpi filterSpi, IRdmTableNaturalColumn[] columns, boolean directSql, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmStatementsInternal statements) {
		this(new Paging(offset, count), filterSpi, columns, directSql, defaultOrderColumns, parameters, statements);
	}

	/**
	 * All public constructors end here; the arrays and the collection are stored as passed,
	 * without copying.
	 */
	private RdmFilterDefinition(IPaging paging, IRdmFilterDefinitionSpi filterSpi, IRdmTableNaturalColumn[] columns, boolean directSql, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmStatementsInternal statements) {
		super();
		this.filterSpi = filterSpi;
		this.columns = columns;
		this.directSql = directSql;
		this.defaultOrderColumns = defaultOrderColumns;
		this.parameters = parameters;
		this.statements = statements;
		this.paging = paging;
	}

	/**
	 * One ORDER BY entry; toSql ignores the alias and renders the column followed by " asc " or "
	 * desc ".
	 */
	public static class RdmFilterOrderColumn {

		private final IRdmTableNaturalColumn columnName;
		private final boolean desc;

		public RdmFilterOrderColumn(IRdmTableNaturalColumn columnName, boolean desc) {
			super();
			this.columnName = columnName;
			this.desc = desc;
		}

		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			if (desc) {
				return pb.createBuilder().append(columnName).append(" desc ");
			} else {
				return pb.createBuilder().append(columnName).append(" asc ");
			}
		}
	}

	@Override
	public String toString() {
		// Renders the where condition without alias; with no root it falls back to Object's text.
		if (root != null) {
			return root.toSql(null, statements.createSqlBuilder()).getText();
		} else {
			return super.toString();
		}
	}

	/**
	 * A null column is skipped silently, which lets the string form pass an unknown name straight
	 * through.
	 */
	public void addColumnOrderBy(IRdmTableNaturalColumn column, boolean desc) {
		if (column != null) {
			addOrderColumn(new RdmFilterOrderColumn(column, desc));
		}
	}

	/**
	 * The name goes through the names translator, if one is set, before lookup. A name that is not
	 * among the columns adds no order, as a null column does in the other form.
	 */
	public void addColumnOrderBy(String columnName, boolean desc) {
		IRdmTableNaturalColumn column = getColumn(columnName);
		addColumnOrderBy(column, desc);
	}

	private void addOrderColumn(RdmFilterOrderColumn column) {
		// A duplicate is the same column name with the same direction. The same column with the
		// opposite direction is accepted, and a repeat throws IllegalStateException instead of
		// being dropped.
		if (orders.stream().anyMatch(c -> c.columnName.getName().equals(column.columnName.getName()) && c.desc == column.desc)) {
			throw new IllegalStateException("Duplicated sorting definition of " + column.columnName.getName());
		} else {
			orders.add(column);
		}
	}

	private IRdmSqlOperator resolveOperator(String operatorId) {
		// Operator strings such as "and", "or", "=", "is" and "not" are looked up through the
		// statements' operator factory each time a node is created.
		return statements.getRdmSqlOperatorFactory().getOperator(operatorId, statements);
	}

	public IRdmMultiOperator createMultiOperator(String operator) {
		return new MultiOperator(resolveOperator(operator));
	}

	/**
	 * One entry per '?' of the list-based native expression. A value entry carries its type and
	 * binds one parameter; a column entry has no type and replaces its '?' with the column text
	 * instead of binding.
	 */
	public static class RdmFilterNativeSqlPlaceHolderObject {
		private final Object value;
		private final IRdmTableNaturalColumn column;
		private final RdmColumnType type;

		public RdmFilterNativeSqlPlaceHolderObject(RdmColumnType type, Object value) {
			assert type != null;
			this.value = value;
			this.type = type;
			this.column = null;
		}

		public RdmFilterNativeSqlPlaceHolderObject(IRdmTableNaturalColumn column) {
			this.column = column;
			this.type = null;
			this.value = null;
		}

		public int setValue(PreparedStatement stmt, int nextOrder, IRdmStatementsInternal statements) throws SQLException {
			// Column entries bind nothing and leave the index unchanged, matching the '?' that
			// toSql replaced with column text.
			if (column == null) {
				statements.getAccessStrategy(type).toSqlStatement(nextOrder++, value, stmt);
			}
			return nextOrder;
		}
	}

	/**
	 * Takes an SQL condition with plain '?' markers and a list holding one entry per marker, in
	 * order.
	 */
	public IRdmFilterExpression createNativeExpression(String sqlCondition, List<RdmFilterNativeSqlPlaceHolderObject> objects, IRdmExpressionCompiler compiler) {
		return new IRdmFilterExpression() {

			@Override
			public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
				// With no entries the compiled condition is only wrapped in parentheses and
				// nothing is bound.
				if (objects.size() == 0) {
					return pb.createBuilder().append("(").append(compiler.compileExpression(sqlCondition, createColumnAliasProvider(), true)).append(")");
				} else {
					IRdmSqlBuilder b = pb.createBuilder();
					int lastPHIndex = 0;
					b.append("(");
					// The scan for '?' runs over the compiler's output, not the raw condition.
					// Example: compiled "x = ? and y > ?" with a column entry then a value entry
					// becomes "(x = " + column text + " and y > ?)", and setValues binds only the
					// second.
					String compileSql = compiler.compileExpression(sqlCondition, createColumnAliasProvider(), true);
					for (RdmFilterNativeSqlPlaceHolderObject o : objects) {
						// Each entry takes the next '?' after the previous one; the text between
						// markers is copied unchanged, and lastPHIndex moves just past the marker
						// handled.
						int phIndex = compileSql.indexOf("?", lastPHIndex);
						b.append(compileSql.substring(lastPHIndex, phIndex));
						if (o.column == null) {
							b.append("?");
						} else {
							IRdmTableNaturalColumn column = o.column;
							if (column == null) {
								throw new RdmSqlException("Unknown column :'" + o.column + "'.");
							}
							b.append(column);
						}
						lastPHIndex = phIndex + 1;
					}
					// Whatever follows the last handled marker, including any further '?', is
					// copied as is.
					b.append(compileSql.substring(lastPHIndex));
					b.append(")");
					return b;
				}
			}

			@Override
			public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
				int nextOrder = currentOrder;
				for (RdmFilterNativeSqlPlaceHolderObject o : objects) {
					nextOrder = o.setValue(stmt, nextOrder, statements);
				}
				return nextOrder;
			}

		};
	}

	/**
	 * The translator field is read when getAlias runs, not when the provider is made, so a
	 * translator set later still applies.
	 */
	private IRdmStatements.IRdmColumnAliasProvider createColumnAliasProvider() {
		return new IRdmStatements.IRdmColumnAliasProvider() {
			@Override
			public IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column) {
				if (columnNamesTranslator != null) {
					return columnNamesTranslator.getAliasForColumn(column);
				}
				return column;
			}
		};
	}

	/**
	 * Maps column names or columns to the columns used in SQL; getColumn and the alias provider
	 * consult it when set.
	 */
	public static interface IRdmColumnNamesTranslator {
		public IRdmTableNaturalColumn getAliasForColumn(String columnName);

		public IRdmTableNaturalColumn getAliasForColumn(IRdmTableNaturalColumn column);
	}

	/**
	 * The template is parsed here; place holder expressions are added to the returned node before
	 * it is rendered.
	 */
	public IRdmNativeExpression createNativeExpression(String sqlCondition, IRdmExpressionCompiler expressionCompiler, boolean checkColumnNames) {
		return new NativeExpression(sqlCondition, expressionCompiler, createColumnAliasProvider(), checkColumnNames);
	}

	public IRdmNativeExpression createNativeExpression(String sqlCondition, IRdmExpressionCompiler expressionCompiler) {
		return createNativeExpression(sqlCondition, expressionCompiler, true);
	}

	/** Returns place holder names marked in sqlCondition as $id$. */
	public static Collection<String> usedColumnsPlaceHoldersInNativeExpression(String sqlCondition, IRdmExpressionCompiler expressionCompiler, boolean checkColumnNames) {
		// Built with no alias provider and used only for its parsed template, so the compiler is
		// not called. The list follows template order and keeps repeats.
		return new NativeExpression(sqlCondition, expressionCompiler, null, checkColumnNames).getPlaceHolders();
	}

	/**
	 * Native condition whose template holds $name$ place holders; each render fills them with the
	 * added expressions and passes the result through the expression compiler.
	 */
	private static class NativeExpression implements IRdmNativeExpression {
		private final NativeSqlTemplate sqlCondition;
		private final boolean checkFunctionNames;
		private final List<PlaceHolderExpression> expressions = new ArrayList<>();
		private final IRdmExpressionCompiler expressionCompiler;
		private final IRdmStatements.IRdmColumnAliasProvider columnAliasProvider;

		NativeExpression(String sqlCondition, IRdmExpressionCompiler expressionCompiler, IRdmStatements.IRdmColumnAliasProvider columnAliasProvider, boolean checkFunctionNames) {
			this.expressionCompiler = expressionCompiler;
			this.columnAliasProvider = columnAliasProvider;
			// The template is parsed once here; an escape left open throws IllegalStateException
			// at construction.
			this.sqlCondition = NativeSqlTemplate.compileTemplate(sqlCondition);
			this.checkFunctionNames = checkFunctionNames;
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			// A fresh instance per render, so the node can be rendered several times.
			NativeSqlTemplate.NativeSqlTemplateInstance ti = sqlCondition.createInstance();
			Iterator<PlaceHolderExpression> exprIt = expressions.iterator();
			while (ti.moveToNextPlaceHolder() != null) {
				// Place holders are filled in order and render as nothing once the expressions run
				// out. Example: template "$a$ = $b$" with one expression E yields E's text
				// followed by " = ".
				if (exprIt.hasNext()) {
					ti.setPlaceHolderValue(exprIt.next().toSql(columnAlias, pb));
				}
			}
			// The filled text is compiled as a whole, so SQL produced by the place holder
			// expressions also passes through the compiler with the alias provider.
			return pb.createBuilder().append("(").append(expressionCompiler.compileExpression(ti.toString(), columnAliasProvider, checkFunctionNames)).append(")");
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
			// Each place holder expression binds through the default value adapter, in the order
			// added.
			for (PlaceHolderExpression expr : expressions) {
				currentOrder = expr.setValues(currentOrder, null, stmt);
			}
			return currentOrder;
		}

		@Override
		public void addExpression(String placeHolder, IRdmExpression expr) {
			// Only checks that the id is present; placement follows the order of calls.
			AssertUtil.assertNotNull(placeHolder, "Internal error.");
			expressions.add(new PlaceHolderExpression(expr));
		}

		private static class PlaceHolderExpression {
			private final IRdmExpression expr;

			public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
				return expr.toSql(columnAlias, pb);
			}

			public int setValues(int currentOrder, IRdmSqlOperator operator, PreparedStatement stmt) throws SQLException {
				return expr.setValues(currentOrder, DEFAULT_VALUE_ADAPTER, stmt);
			}


			PlaceHolderExpression(IRdmExpression expr) {
				this.expr = expr;
			}
		}

		@Override
		public Collection<String> getPlaceHolders() {
			return sqlCondition.getPlaceHolders();
		}

	}

	/**
	 * Renders "(left op right)" plus an optional suffix from the operator. Only the left side
	 * receives the column alias, so a column on the right is never prefixed.
	 */
	private static class BinaryOperator implements IRdmFilterExpression, IRdmExpressionNode {
		private final IRdmSqlOperator operator;
		private final IRdmExpressionNode expr1;
		private final IRdmExpressionNode expr2;


		BinaryOperator(IRdmSqlOperator operator, IRdmExpression expr1, IRdmExpression expr2) {
			super();
			this.operator = operator;
			this.expr1 = expr1;
			this.expr2 = expr2;
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			IRdmSqlBuilder sb = pb.createBuilder();
			sb.append("(");
			sb.append(expr1.toSql(columnAlias, pb)).append(" ").append(operator.render()).append(" ").append(expr2.toSql(null, pb));
			// The operator may add text after the right operand; a null or blank suffix is left
			// out, and a non-blank one is trimmed and joined with one space.
			IRdmSqlBuilder bSuffix = operator.renderSuffix(expr1, expr2, pb);
			if (bSuffix != null) {
				String suffix = StringUtil.trimToNull(bSuffix.getText());
				if (suffix != null) {
					sb.append(" ").append(suffix);
				}
			}
			sb.append(")");
			return sb;
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
			// expr2 gets the operator as its value adapter
			currentOrder = expr1.setValues(currentOrder, DEFAULT_VALUE_ADAPTER, stmt);
			// Left is bound before right, matching the order in which their markers were rendered.
			currentOrder = expr2.setValues(currentOrder, operator, stmt);
			return currentOrder;
		}


	}

	/**
	 * Places the operator text before or after its operand inside parentheses; the operand binds
	 * with the operator as its value adapter.
	 */
	private static class UnaryOperator implements IRdmFilterExpression, IRdmExpressionNode {
		private final IRdmSqlOperator operator;
		private final IRdmExpressionNode expr;
		private final boolean operatorFirst;

		UnaryOperator(IRdmSqlOperator operator, IRdmExpressionNode expr, boolean operatorFirst) {
			super();
			this.operator = operator;
			this.expr = expr;
			this.operatorFirst = operatorFirst;
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			String operatorRendered = operator.render();
			IRdmSqlBuilder expressionRendered = expr.toSql(columnAlias, pb);
			IRdmSqlBuilder b = pb.createBuilder();
			b.append("(");
			if (operatorFirst) {
				b.append(operatorRendered);
			} else {
				b.append(expressionRendered);
			}

			b.append(" ");

			if (operatorFirst) {
				b.append(expressionRendered);
			} else {
				b.append(operatorRendered);
			}

			b.append(")");
			return b;
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
			return expr.setValues(currentOrder, operator, stmt);
		}


	}

	public IRdmFilterExpression createBinaryOperator(String operator, IRdmExpression expr1, IRdmExpression expr2) {
		return new BinaryOperator(resolveOperator(operator), expr1, expr2);
	}

	public IRdmFilterExpression createUnaryOperator(String operator, IRdmExpression expr, boolean operatorFirst) {
		return new UnaryOperator(resolveOperator(operator), expr, operatorFirst);
	}

	/**
	 * Built as the is-empty comparison wrapped in the operator resolved from "not", which is
	 * placed first.
	 */
	public IRdmFilterExpression createIsNotEmptyOperator(IRdmExpression expr) {
		return createUnaryOperator("not", createIsEmptyOperator(expr));
	}

	/**
	 * Compares with the null node, which renders the word null and binds nothing, so the right
	 * side adds no '?'.
	 */
	public IRdmFilterExpression createIsEmptyOperator(IRdmExpression expr) {
		return createBinaryOperator("is", expr, createNullExpression());
	}

	/**
	 * Filter form of the unary factory; the operator always comes first.
	 */
	public IRdmFilterExpression createUnaryOperator(String operator, IRdmFilterExpression expr) {
		return new UnaryOperator(resolveOperator(operator), expr, true);
	}

	/**
	 * Optional; null means names are used as given. Set through setColumnNamesTranslator.
	 */
	private IRdmColumnNamesTranslator columnNamesTranslator;

	/**
	 * Returns natural column
	 * @param columnName column name or alias
	 */
	public IRdmTableNaturalColumn getColumn(String columnName) {
		// With a translator the name is first mapped through getAliasForColumn(String), and the
		// name of the returned column is what gets matched.
		final String computedColumnName;
		if (columnNamesTranslator == null) {
			computedColumnName = columnName;
		} else {
			computedColumnName = this.columnNamesTranslator.getAliasForColumn(columnName).getName();
		}

		// Linear scan with exact, case-sensitive string equality; the first match wins and no
		// match returns null.
		for (IRdmTableNaturalColumn c : columns) {
			if (c.getName().equals(computedColumnName)) {
				return c;
			}
		}
		return null;
	}

	public IRdmTableNaturalColumn[] getColumns() {
		// Returns the array itself, so changes made by callers are seen here.
		return this.columns;
	}

	/**
	 * Operand that renders a column, optionally prefixed by the alias, and binds nothing.
	 */
	private static class ColumnExpression implements IRdmExpression, IRdmExpressionNode {
		private final IRdmTableNaturalColumn columnName;
		private final boolean caseSensitive;

		ColumnExpression(IRdmTableNaturalColumn columnName, boolean caseSensitive) {
			super();
			this.columnName = columnName;
			this.caseSensitive = caseSensitive;
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			String columnClause = getColumnClause(columnAlias, columnName, pb);
			IRdmSqlBuilder b = pb.createBuilder();
			// For a case-insensitive comparison the string-like types listed are wrapped in
			// upper(...); other types render plainly whatever the flag.
			if (!caseSensitive) {
				switch (columnName.getType()) {
				case MNREFERENCES:
				case STRING:
				case CASE_INSENSITIVE_STRING:
				case CASE_SENSITIVE_STRING:
					return asCaseSensitive(columnClause, b);
				default:
					break;
				}
			}
			return b.append(columnClause);
		}

		private String getColumnClause(String alias, IRdmTableNaturalColumn column, IRdmSqlBuilder pb) {
			IRdmSqlBuilder b = pb.createBuilder();
			// Example: alias "a" and column NAME give a.NAME; with a null alias only the column
			// text is used.
			if (alias != null)
				b.append(alias).append('.');
			b.append(column);
			return b.getText();
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) {
			return currentOrder;
		}
	}

	public IRdmExpression createColumnExpression(IRdmTableNaturalColumn column, boolean caseSensitive) {
		// Fails fast with IllegalStateException, so a miss from getColumn surfaces here rather
		// than as bad SQL.
		if (column == null) {
			throw new IllegalStateException ("Unknown column.");
		}
		return new ColumnExpression(column, caseSensitive);
	}

	public IRdmExpression createColumnExpression(IRdmTableNaturalColumn column) {
		return createColumnExpression(column, true);
	}

	/**
	 * Inner class, not static, because binding needs the enclosing statements.
	 */
	public class Literal implements IRdmExpression, IRdmExpressionNode {
		private final Object value;
		private final RdmColumnType type;
		private final boolean caseSensitive;

		public Literal(Object value, RdmColumnType type, boolean caseSensitive) {
			this.value = value;
			this.type = type;
			this.caseSensitive = caseSensitive;
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			// Always exactly one '?' marker, wrapped in upper(...) for case-insensitive
			// comparisons, so one value is bound per literal.
			IRdmSqlBuilder b = pb.createBuilder();
			if (!caseSensitive) {
				return asCaseSensitive("?", b);
			}
			return b.append("?");
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter valueAdapter, PreparedStatement stmt) throws SQLException {
			// The adapter decides how the value is written; parents pass the default adapter or
			// their own operator.
			valueAdapter.toSqlStatement(currentOrder, stmt, this.type, this.value, statements);
			currentOrder++;
			return currentOrder;
		}

		public Object getRawValue() {
			// An empty string is reported as null, like a missing value.
			if (this.value == null || "".equals(this.value)) {
				return null;
			}
			return this.value;
		}
	}

	/**
	 * Wraps content in upper(...) and returns the same builder.
	 */
	private static IRdmSqlBuilder asCaseSensitive(String content, IRdmSqlBuilder b) {
		return b.append("upper(").append(content).append(")");
	}

	/**
	 * Defaults caseSensitive to true, so the marker is not wrapped.
	 */
	public IRdmExpression createLiteralExpression(Object value, RdmColumnType type) {
		return createLiteralExpression(value, type, true);
	}

	public IRdmExpression createLiteralExpression(Object value, RdmColumnType type, boolean caseSensitive) {
		return new Literal(value, type, caseSensitive);
	}

	public IRdmExpression createNullExpression() {
		return new NullExpression();
	}

	private static class NullExpression implements IRdmExpression, IRdmExpressionNode {

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			return pb.createBuilder().append("null");
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
			return currentOrder;
		}

	}

	/**
	 * Replaces any earlier root; null clears the filter so no where clause is rendered.
	 */
	public void setRootExpression(IRdmFilterExpression root) {
		if (root == null) {
			this.root = null;
		} else {
			this.root = root;
		}

	}

	/**
	 * Joins children with one operator; children bind with that operator as value adapter, in the
	 * order added.
	 */
	private static class MultiOperator implements IRdmMultiOperator, IRdmExpressionNode {
		private final List<IRdmExpressionNode> expressions = new ArrayList<>();
		private final IRdmSqlOperator operator;

		MultiOperator(IRdmSqlOperator operator) {
			super();
			this.operator = operator;
		}

		@Override
		public void addExpression(IRdmFilterExpression expr) {
			// Null children are dropped silently, so a factory returning null leaves the group
			// unchanged.
			if (expr == null) return;
			expressions.add(expr);
		}

		@Override
		public IRdmSqlBuilder toSql(String columnAlias, IRdmSqlBuilder pb) {
			IRdmSqlBuilder b = pb.createBuilder();
			// An empty group renders the always-true (0=0) and binds nothing, whatever the
			// operator, so an empty or group also matches every row.
			if (expressions.size() == 0) {
				// all
				return b.append("(0=0)");
			}
			b.append("(");
			boolean first = true;
			for (IRdmExpressionNode n : expressions) {
				if (first) {
					first = false;
				} else {
					// Three children give "(c1 OP c2 OP c3)", with OP the operator's rendered
					// text.
					b.append(" ").append(operator.render()).append(" ");
				}
				b.append(n.toSql(columnAlias, pb));
			}
			b.append(")");
			return b;
		}

		@Override
		public int setValues(int currentOrder, IRdmSqlValueAdapter va, PreparedStatement stmt) throws SQLException {
			for (IRdmExpressionNode n : expressions) {
				currentOrder = n.setValues(currentOrder, operator, stmt);
			}
			return currentOrder;
		}
	}

	/**
	 * Counts rows of "select count(*) from (select [distinct] columns from (selectSql) a where
	 * filter) a". Only select parameters and filter values are bound; no ordering or paging is
	 * applied.
	 */
	public PreparedStatement toCountSql(String selectSql, IRdmTableNaturalColumn[] columns, Connection conn, boolean distinct) throws SQLException {
		IRdmSqlBuilder whereSql = statements.createSqlBuilder();
		whereSql.append("select count(*) from (select ");
		if (distinct) {
			whereSql.append(" distinct ");
		}
		boolean first = true;
		for (IRdmTableNaturalColumn c : columns) {
			if (first) {
				first = false;
			} else {
				whereSql.append(",");
			}
			whereSql.append(c);
		}
		whereSql.append(" from (").append(selectSql).append(") a ");
		if (root != null) {
			// The root is rendered without alias and uses this builder only as a factory.
			whereSql.append(" where ").append(root.toSql(null, whereSql));
		}
		whereSql.append(") a ");

		PreparedStatement stmt = conn.prepareStatement(whereSql.getText());
		// If binding fails, the statement is closed before the exception is rethrown; on success
		// the caller owns the statement and must close it.
		try {
			setFilterParameters(stmt);
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
		RdmSqlDebugger.safeReportSql("Count Select", stmt, whereSql.getText());
		return stmt;
	}

	/**
	 * Creates sql for insert into table from select query.
	 * @param selectSql
	 * @param selectColumns
	 * @param insertColumns
	 * @param conn
	 * @param intoTable into table
	 * @param distinct
	 * @param insertKeyColumnsInsertOnlyNonExistingWhenSet present if insert should not be done in case that record exists with same key
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement toInsertSql(String selectSql, IRdmTableNaturalColumn[] selectColumns, IRdmTableNaturalColumn[] insertColumns, Connection conn, IRdmPersistenceLayer.IRdmPhysicalTable intoTable, boolean distinct, Optional<IRdmTableNaturalColumn[]> insertKeyColumnsInsertOnlyNonExistingWhenSet) throws SQLException {
		// The two column arrays pair up by position: insertColumns[i] receives selectColumns[i].
		AssertUtil.assertTrue(selectColumns != null && insertColumns != null && selectColumns.length == insertColumns.length, "Internal error.");
		IRdmSqlBuilder whereSql = statements.createSqlBuilder();
		whereSql.append("insert into ").append(intoTable).append("(");
		GwtIterableUtils.appendJoinArray(whereSql, insertColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
			@Override
			public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
				b.append(c);
			}
		});
		whereSql.append(") select ");
		if (distinct) {
			whereSql.append(" distinct ");
		}
		GwtIterableUtils.appendJoinArray(whereSql, selectColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
			@Override
			public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
				b.append("a.").append(c);
			}
		});
		whereSql.append(" from (").append(selectSql).append(") a ");
		// With key columns, the target is left joined as i on every key, and only rows with no
		// match are inserted. Example: insert [ID, NAME], select [SRC_ID, SRC_NAME], keys [ID]
		// give " left join T i on  i.ID = a.SRC_ID" and later "i.ID is null".
		insertKeyColumnsInsertOnlyNonExistingWhenSet.ifPresent(keyColumns -> {
			whereSql.append(" left join ").append(intoTable).append(" i on ");
			IRdmTableNaturalColumn[] selectKeyColumns = new IRdmTableNaturalColumn[keyColumns.length];
			int i = 0;
			for (IRdmTableNaturalColumn keyColumn : keyColumns) {
				// returns select column for needed key insert column
				selectKeyColumns[i] = getSelectColumnToInsertColumn(keyColumn, selectColumns, insertColumns);
				i++;
			}
			for (i = 0; i < keyColumns.length; i++) {
				if (i > 0) {
					whereSql.append(" and ");
				}
				whereSql.append(" i.").append(keyColumns[i]).append(" = a.").append(selectKeyColumns[i]);
			}
		});
		if (root != null) {
			// The filter is rendered with alias "a" here, so its left-hand columns point at the
			// wrapped select; the key test is then joined with and.
			whereSql.append(" where ( ").append(root.toSql("a", whereSql));
			whereSql.append(" ) ");
			appendInsertNonExistingWhereClause(insertKeyColumnsInsertOnlyNonExistingWhenSet, whereSql, insertColumns, () -> whereSql.append(" and "));
		} else {
			// Without a filter the key test starts the where clause itself; with no key columns
			// nothing is appended.
			appendInsertNonExistingWhereClause(insertKeyColumnsInsertOnlyNonExistingWhenSet, whereSql, insertColumns, () -> whereSql.append(" where "));
		}

		String sql = whereSql.getText();

		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			setFilterParameters(stmt);
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
		return stmt;
	}

	/**
	 * Finds the key column's position among the insert columns by equals and returns the select
	 * column at the same index; a key that is not an insert column throws IllegalStateException.
	 */
	private IRdmTableNaturalColumn getSelectColumnToInsertColumn(IRdmTableNaturalColumn keyColumn, IRdmTableNaturalColumn[] selectColumns, IRdmTableNaturalColumn[] insertColumns) {
		int i = 0;
		for (IRdmTableNaturalColumn insertColumn : insertColumns) {
			if (insertColumn.equals(keyColumn)) {
				return selectColumns[i];
			}
			i++;
		}
		throw new IllegalStateException();
	}

	/**
	 * Appends "i.K is null" for each key column, joined by and, after beforeRunner adds the
	 * connecting keyword; does nothing when no key columns are given.
	 */
	private void appendInsertNonExistingWhereClause(Optional<IRdmTableNaturalColumn[]> insertKeyColumnsInsertOnlyNonExistingWhenSet, IRdmSqlBuilder whereSql, IRdmTableNaturalColumn[] insertColumns, Runnable beforeRunner) {
		insertKeyColumnsInsertOnlyNonExistingWhenSet.ifPresent(insertKeyColumns -> {
			beforeRunner.run();
			GwtIterableUtils.appendJoinArray(whereSql, insertKeyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
				@Override
				public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn i) {
					b.append(" i.").append(i).append(" is null ");
				}
			});

		});
	}

	/**
	 * Main select: builds the SQL, binds select parameters and then filter values, then paging
	 * values from the next free index. outCount is used for a negative offset.
	 */
	public PreparedStatement toSql(String selectSql, IRdmTableNaturalColumn[] columns, Connection conn, long[] outCount, boolean distinct) throws SQLException {
		IRdmSqlBuilder topSql = createTopSql(selectSql, columns, distinct);

		PreparedStatement stmt = conn.prepareStatement(topSql.getText());
		try {
			int currentIndex = setFilterParameters(stmt);
			paging.setPaging(filterSpi, currentIndex, stmt, outCount);
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
		RdmSqlDebugger.safeReportSql("Select", stmt, topSql.getText());
		return stmt;
	}

	/**
	 * Assembles the filtered query and hands it, with the computed orders, to filterSpi.topSelect,
	 * which returns the final builder.
	 */
	private IRdmSqlBuilder createTopSql(String selectSql, IRdmTableNaturalColumn[] columns, boolean distinct) {
		IRdmSqlBuilder whereSql = statements.createSqlBuilder();
		boolean first = true;
		// Direct SQL is used verbatim, so the where clause is appended straight after the caller's
		// text; a distinct request throws IllegalStateException.
		if (directSql) {
			whereSql.append(selectSql);
			if (distinct) {
				throw new IllegalStateException("Internal error.");
			}
		} else {
			whereSql.append("select ");
			if (distinct) {
				whereSql.append(" distinct ");
			}
			for (IRdmTableNaturalColumn c : columns) {
				if (first) {
					first = false;
				} else {
					whereSql.append(",");
				}
				whereSql.append(c);
			}
			whereSql.append(" from (").append(selectSql).append(") a ");
		}
		if (root != null) {
			whereSql.append(" where ").append(root.toSql(null, whereSql));
		}

		// The default order column comes from the paging strategy: the first column when built
		// with offset and count and not direct SQL, none otherwise.
		List<RdmFilterOrderColumn> computedOrders = computeOrders(paging.getDefaultOrderColumn(directSql, columns));

		return filterSpi.topSelect(whereSql.getText(), computedOrders, paging.pagingRequired(), whereSql);
	}

	/**
	 * Explicit columns come first. Then either every defaultOrderColumns entry is added ascending
	 * or, when those are null and no explicit order exists, the single default column. Example:
	 * explicit NAME desc with defaults [ID] gives NAME desc, ID asc.
	 */
	private List<RdmFilterOrderColumn> computeOrders(IRdmTableNaturalColumn defaultOrderColumn) {
		List<RdmFilterOrderColumn> computedOrders = new ArrayList<>();
		computedOrders.addAll(this.orders);

		if (defaultOrderColumns != null) {
			for (IRdmTableNaturalColumn oc : this.defaultOrderColumns) {
				computedOrders.add(new RdmFilterOrderColumn(oc, false));
			}
		} else if (orders.size() == 0 && defaultOrderColumn != null) {
			computedOrders.add(new RdmFilterOrderColumn(defaultOrderColumn, false));
		}
		return computedOrders;
	}

	/**
	 * Returns the first index free for further values, one past the count pars reports, filling
	 * pars first if needed.
	 */
	public int getCurrentParametersIndex() {
		ensureParametersSet();
		return 1 + this.pars.getCountParameters();
	}

	private int setFilterParameters(PreparedStatement stmt) throws SQLException {

		ensureParametersSet();
		// Filter values start after the select parameters. Example: with pars reporting two
		// parameters, the root binds from index 3.
		int currentIndex = 1 + this.pars.getCountParameters();
		this.pars.setParameters(stmt, statements);
		
		if (root != null) {
			// Returns the next free index, which toSql passes on to the paging values.
			currentIndex = root.setValues(currentIndex, DEFAULT_VALUE_ADAPTER, stmt);
		}
		return currentIndex;
	}

	/**
	 * Set once ensureParametersSet has run, even if it returned early or threw.
	 */
	private boolean paremetersSet = false;

	private void ensureParametersSet() {
		if (paremetersSet) {
			return;
		}
		// The finally block marks the parameters as set in every case, so a failed or null fill is
		// not retried on later calls.
		try {
			if (this.parameters == null) {
				return;
			}
			int i = 1;
			for (IRdmSelect.RdmSelectParameter p : this.parameters) {
				// Select parameters take indices 1, 2, ... in the collection's iteration order.
				this.pars.setValue(i++, p.getValue(), p.getType());
			}
		} finally {
			paremetersSet = true;
		}
	}

	/**
	 * One tuple for the multi-column in operator; values pair with the expressions and types by
	 * position.
	 */
	public static class RdmInOperatorValue {
		private final Object[] values;

		public RdmInOperatorValue(Object... values) {
			this.values = values;
		}
	}

	/**
	 * Builds an or of and-groups, one group per tuple, each comparing exprs[i] with a literal of
	 * exprType[i].
	 */
	public IRdmFilterExpression createInOperator(IRdmExpression[] exprs, Collection<RdmInOperatorValue> idsIn, RdmColumnType[] exprType) {
		AssertUtil.assertNotNull(idsIn, "Ids can't be null.");
		if (idsIn.size() == 0) {
			// An empty value set renders a condition that matches nothing, since an empty or group
			// would render (0=0) and match everything.
			return createNativeExpression(" 0 = 1 ", IRdmExpressionCompiler.NO_COLUMN_COMPILER);
		}
		IRdmMultiOperator orOp = createMultiOperator("or");
		for (RdmInOperatorValue id : idsIn) {
			IRdmMultiOperator andOp = createMultiOperator("and");
			int i = 0;
			// Each tuple must be non-null and as long as exprType. Example: two columns and tuples
			// (1, x) and (2, y) give two groups of two comparisons, binding 1, x, 2, y in that
			// order.
			AssertUtil.assertTrue(id != null && id.values.length == exprType.length, "Internal error.");
			for (RdmColumnType ct : exprType) {
				andOp.addExpression(this.createBinaryOperator("=", exprs[i], this.createLiteralExpression(id.values[i], ct)));
				i++;
			}
			orOp.addExpression(andOp);
		}
		return orOp;
	}


	/**
	 * Single-column form: an or of expr = value for each value, with the same expr node shared by
	 * every comparison.
	 */
	public IRdmFilterExpression createInOperator(IRdmExpression expr, Collection<?> idsIn, RdmColumnType exprType) {
		AssertUtil.assertNotNull(idsIn, "Ids can't be null.");
		if (idsIn.size() == 0) {
			return createNativeExpression(" 0 = 1 ", IRdmExpressionCompiler.NO_COLUMN_COMPILER);
		}
		IRdmMultiOperator orOp = createMultiOperator("or");
		for (Object id : idsIn) {
			orOp.addExpression(this.createBinaryOperator("=", expr, this.createLiteralExpression(id, exprType)));
		}
		return orOp;
	}


	/**
	 * Select parameter values, bound first at indices from 1.
	 */
	private final RdmSqlParameterValues pars = new RdmSqlParameterValues();


	/**
	 * Writes a select parameter directly into pars; ensureParametersSet later writes the
	 * parameters collection through the same pars from index 1.
	 */
	public void setValue(int i, Object o, RdmColumnType type) {
		pars.setValue(i, o, type);
	}

	/**
	 * Parses native SQL with $ escapes into literal and place holder tokens: $name$ is a place
	 * holder, $$ is a literal $, and an escape left open throws IllegalStateException.
	 */
	private static class NativeSqlTemplate {
		private static final char ESCAPE_CHAR = '$';

		private List<Token> tokens = new ArrayList<>();

		private List<String> placeHolders = new ArrayList<>();

		public void addLiteral(String literal) {
			// Empty text between escapes is not stored as a token.
			if (literal.length() > 0) {
				this.tokens.add(new Token(literal, true));
			}
		}

		public void addPlaceHolder(String name) {
			this.tokens.add(new Token(name, false));
			// Names are kept in template order, with repeats, for getPlaceHolders.
			this.placeHolders.add(name);
		}

		public List<String> getPlaceHolders() {
			return this.placeHolders;
		}

		private static class Token {
			private final String value;
			private final boolean literal;

			Token(String value, boolean literal) {
				super();
				this.value = value;
				this.literal = literal;
			}
		}

		/**
		 * Example: "a = $x$ and c = '$$'" yields literal "a = ", place holder x, literal " and c =
		 * '" and literal "$'"; rendered text is unchanged apart from the place holder.
		 */
		public static NativeSqlTemplate compileTemplate(String template) {
			StringBuilder token = new StringBuilder();
			NativeSqlTemplate templateCompiled = new NativeSqlTemplate();

			CharIterator it = new CharIterator(template);
			Character c, r;
			while ((c = it.next()) != null) {

				// Pending literal text is flushed before each escape; a returned character is a
				// literal $ that starts the next literal run.
				if (c == ESCAPE_CHAR) {

					templateCompiled.addLiteral(token.toString());
					token.setLength(0);

					if ((r = NativeSqlTemplate.escapeStarted(templateCompiled, it)) != null) {
						token.append(r);
					}

				} else {
					token.append(c);
				}
			}
			templateCompiled.addLiteral(token.toString());

			return templateCompiled;
		}

		/**
		 * Reads after an opening $: a second $ right away is returned as a literal. Otherwise the
		 * characters up to the next $ form the place holder name, and null is returned.
		 */
		private static Character escapeStarted(NativeSqlTemplate templateCompiled, CharIterator it) {

			boolean first = true;
			StringBuilder token = new StringBuilder();

			Character c;
			while ((c = it.next()) != null) {

				if (first) {
					first = false;
					if (c == ESCAPE_CHAR) {
						return c;
					}
				}

				if (c == ESCAPE_CHAR) {

					templateCompiled.addPlaceHolder(token.toString());
					return null;

				} else {
					token.append(c);
				}
			}

			// Reaching the end without a closing $ means the escape never closed.
			throw new IllegalStateException("Template error.");
		}

		/**
		 * Walks the characters one at a time, returning null once past the end.
		 */
		private static class CharIterator {
			private char[] chars;
			private int i = -1;

			CharIterator(String template) {
				this.chars = template.toCharArray();
			}

			private Character next() {
				i++;
				if (i >= chars.length)
					return null;
				return chars[i];
			}
		}

		public NativeSqlTemplateInstance createInstance() {
			return new NativeSqlTemplateInstance();
		}

		/**
		 * Inner class sharing the template's token list; each instance keeps its own iterator and
		 * output buffer, so one instance serves one render.
		 */
		public class NativeSqlTemplateInstance {
			private final StringBuilder b = new StringBuilder();
			private final Iterator<Token> it = tokens.iterator();

			public String moveToNextPlaceHolder() {

				// Copies literals into the buffer up to the next place holder and returns its
				// name; after the last place holder it copies trailing literals and returns null.
				while (it.hasNext()) {
					Token t = it.next();
					if (!t.literal) {
						return t.value;
					}
					b.append(t.value);
				}

				return null;
			}

			public void setPlaceHolderValue(IRdmSqlBuilder value) {
				// A null value leaves the place holder empty; otherwise the builder is appended
				// through its toString.
				if (value != null) {
					b.append(value);
				}
			}

			@Override
			public String toString() {
				return b.toString();
			}
		}

	}

	/**
	 * Takes effect for later getColumn and addColumnOrderBy(String) calls and for every alias
	 * provider already made.
	 */
	public void setColumnNamesTranslator(IRdmColumnNamesTranslator columnNamesTranslator) {
		this.columnNamesTranslator = columnNamesTranslator;
	}

	/**
	 * Paging strategy picked by the constructor and consulted by createTopSql and toSql.
	 */
	private static interface IPaging {
		public void setPaging(IRdmFilterDefinitionSpi filterSpi, int currentIndex, PreparedStatement stmt, long[] outCount) throws SQLException;
		public IRdmTableNaturalColumn getDefaultOrderColumn(boolean directSql, IRdmTableNaturalColumn[] columns);
		public boolean pagingRequired();
	}

}
