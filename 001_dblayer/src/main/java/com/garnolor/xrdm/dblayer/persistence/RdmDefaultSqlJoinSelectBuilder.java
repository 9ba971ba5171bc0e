/*
 * Assembles one SQL select from a main table expression and any number of joined table
 * expressions, and renames every selected column to a generated cN name. The outer builder holds
 * the main join and an ordered list of joins. Each join fixes its alias and its column numbers
 * when it is created, based on the joins already registered, so the order of appendJoin calls
 * decides both. appendTo then walks these structures three times: first for the select list, then
 * for the from and join clauses, and last for an optional where clause that filters for missing
 * join matches.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlJoin;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlJoinSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlJoinSelectBuilder.IRdmAdditionalCondition;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmJoinColumnPair;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils.IRdmItemAppender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Defaultni implementace {@link IRdmSqlJoinSelectBuilder}
 */
 
public class RdmDefaultSqlJoinSelectBuilder implements IRdmSqlJoinSelectBuilder {
	
	/**
	 * Prefix for table aliases: the main table is a0 and the n-th joined table is aN, so the first
	 * join is a1.
	 */
	private static final String ALIAS = "a";

	/**
	 * Joins in registration order, which is also the order of the join clauses and of the column
	 * numbering.
	 */
	private final Collection<Join> joins = new ArrayList<Join>();
	private final MainJoin mainJoin;
	
	private final IRdmPersistenceLayer persistenceLayer;
	
	public RdmDefaultSqlJoinSelectBuilder(IRdmSqlBuilder mainTableExpr, Collection<IRdmTableNaturalColumn> resultSetColumns, 
            IRdmPersistenceLayer persistenceLayer, Collection<IRdmSelect.RdmSelectParameter> parameters) {
	    this.persistenceLayer = persistenceLayer;
		// Must run after the persistence layer is stored, because MainJoin's constructor uses it
		// to create the alias columns.
		mainJoin = new MainJoin(mainTableExpr, resultSetColumns, parameters);
	}

	/**
	 * Builds "select <columns> from <main> a0 left join ... [where ...]", with "inner join" for a join
	 * that is not a left join. Every output column is renamed to its cN alias, so names stay unique
	 * across joins.
	 */
	@Override
	public void appendTo(IRdmSqlSelectBuilder b) {
	    int columnsCount = 0;
		b.append("select ");
		// The main join passes false so the first column of the statement gets no leading comma;
		// every join passes true because the main join's columns come before it.
		columnsCount = appendColumns(b, mainJoin, mainJoin, columnsCount, false);
		for (Join join : joins) {
			columnsCount = appendColumns(b, join, join, columnsCount, true);
		}
		b.append(" from ");
		mainJoin.appendTableExpr(b);
		// Table expressions are written main first, then joins in order; with
		// RdmDefaultSqlSelectBuilder each expression's parameters are added right after its text,
		// so they line up with their placeholders.
		Collection<Join> noJoinedRowsJoins = new ArrayList<Join>();
		for (Join join : joins) {
			join.appendTableExpr(b);
			if (join.returnOnlyWithNoJoinedRows) {
			    noJoinedRowsJoins.add(join);
			}
		}
		// A where clause is added only when some join asks for rows with no joined match, and it
		// tests only those joins.
		if (!noJoinedRowsJoins.isEmpty()) {
		    b.append(" where ");
		    GwtIterableUtils.appendJoinCollection(b, noJoinedRowsJoins, " and ", new IRdmItemAppender<Join, IRdmSqlSelectBuilder>(){
		        @Override
		        public void append(IRdmSqlSelectBuilder b, Join join) {
		            join.appendOnlyWithNoJoinedRowsCondition(b);
		        }
		    });
		}
	}

    /**
     * Writes "alias.column as cN" for each column of one join and returns the count increased by
     * the number of columns written; at both call sites join and sqlJoin are the same object seen
     * through its two interfaces.
     */
    private int appendColumns(IRdmSqlSelectBuilder b, IJoin join, IRdmSqlJoin sqlJoin, int columnsCount, boolean appendFirstComma) {
        int i = columnsCount;
		boolean first = true;
		for (IRdmTableNaturalColumn c : join.getColumns()) {
			i++;
			if (!first || appendFirstComma) {
				b.append(",");
			}
			first = false;
			b.append(join.getAlias()).append(".").append(c);
			b.append(" as ").append(sqlJoin.getAliasColumn(c));
		}
        return i;
    }

	@Override
	public IRdmSqlJoin appendJoin(IRdmSqlBuilder joinedTableExpr, Collection<IRdmSelect.RdmSelectParameter> parameters, 
	    Collection<RdmJoinColumnPair> joinedColumns, Collection<IRdmTableNaturalColumn> joinedResultSetColumn,
	    IRdmAdditionalCondition additionalCondition, boolean leftJoin, boolean returnOnlyWithNoJoinedRows) {
		// The Join constructor reads joins to compute its alias and first column number, so it
		// must run before the new join is added to the list.
		Join join = new Join(joinedTableExpr, parameters, joinedColumns, joinedResultSetColumn, additionalCondition, leftJoin, returnOnlyWithNoJoinedRows);
		joins.add(join);
		return join;
	}

	@Override
	public IRdmSqlJoin getMainJoin() {
		return mainJoin;
	}

	private interface IJoin {

		Collection<IRdmTableNaturalColumn> getColumns();

		void appendTableExpr(IRdmSqlSelectBuilder b);

		String getAlias();
	}
	
	/**
	 * The main table expression, aliased a0, whose columns are numbered from c0.
	 */
	private class MainJoin implements IRdmSqlJoin, IJoin {

		private final Collection<IRdmTableNaturalColumn> resultSetColumns;
		private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> resultSetColumnToAliasColumn = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();
		private final IRdmSqlBuilder mainTableExpr;
        private final Collection<IRdmSelect.RdmSelectParameter> parameters;

		MainJoin(IRdmSqlBuilder mainTableExpr, Collection<IRdmTableNaturalColumn> resultSetColumns, 
		     Collection<IRdmSelect.RdmSelectParameter> parameters) {
			this.mainTableExpr = mainTableExpr;
			// Copies into a HashSet, so a duplicate column is selected once, and both the select
			// list and the numbering follow the set's iteration order.
			this.resultSetColumns = new HashSet<IRdmTableNaturalColumn>();
			this.resultSetColumns.addAll(resultSetColumns);
			this.parameters = parameters;
			int i = 0;
			// Example: two distinct columns become c0 and c1, and the first join's columns then
			// start at c2.
			for (IRdmTableNaturalColumn c : this.resultSetColumns) {
				resultSetColumnToAliasColumn.put(c, persistenceLayer.createNaturalColumn1("c" + i, c.getType(), c.getDbSizeType()));
				i++;
			}
		}

		@Override
		public void appendTableExpr(IRdmSqlSelectBuilder b) {
				b.append(mainTableExpr, parameters).append(" ").append(getAlias());
		}

		@Override
		public Collection<IRdmTableNaturalColumn> getColumns() {
			return resultSetColumns;
		}

		@Override
		public String getAlias() {
			return createAlias(0);
		}

		@Override
		public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
			return resultSetColumnToAliasColumn.get(column);
		}

		@Override
		public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmSqlJoin upToJoin) {
			b.append(getAlias()).append('.').append(column);
		}
	}
	
	private String createAlias(int i) {
		return ALIAS + i;
	}
	
	/**
	 * A joined table. It is written as a left join, or as an inner join when leftJoin is false, and
	 * its result columns are numbered after all columns registered before it.
	 */
	private class Join implements IRdmSqlJoin, IJoin {

		private final Collection<IRdmTableNaturalColumn> joinedResultSetColumn;
		private final String alias;
		private final IRdmSqlBuilder joinedTableExpr;
		private final Collection<RdmJoinColumnPair> joinedColumns;
		private final IRdmAdditionalCondition additionalCondition;
		private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> resultSetColumnToAliasColumn = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();
		private final boolean returnOnlyWithNoJoinedRows;
		private final boolean leftJoin;
		private final Collection<IRdmSelect.RdmSelectParameter> parameters;

		Join(IRdmSqlBuilder joinedTableExpr, Collection<IRdmSelect.RdmSelectParameter> parameters, 
		      Collection<RdmJoinColumnPair> joinedColumns, Collection<IRdmTableNaturalColumn> joinedResultSetColumn, 
			IRdmAdditionalCondition additionalCondition, boolean leftJoin, boolean returnOnlyWithNoJoinedRows) {
			this.parameters = parameters;
			this.returnOnlyWithNoJoinedRows = returnOnlyWithNoJoinedRows;
			this.leftJoin = leftJoin;
			// Computed before this join is added to joins, so the first join sees size 0 and gets
			// a1, and the second gets a2.
			this.alias = createAlias(joins.size() + 1);
			this.joinedTableExpr = joinedTableExpr;
			this.joinedColumns = joinedColumns;
			this.joinedResultSetColumn = joinedResultSetColumn;
			this.additionalCondition = additionalCondition;
			// Example: a main join with 2 columns and one earlier join with 3 give 5 here, so this
			// join's columns become c5, c6 and so on.
			int i = getRegisteredColumnsCount();
			for (IRdmTableNaturalColumn c: joinedResultSetColumn) {
				resultSetColumnToAliasColumn.put(c, persistenceLayer.createNaturalColumn1("c" + i, c.getType(), c.getDbSizeType()));
				i++;
			}
		}
		
		public void appendOnlyWithNoJoinedRowsCondition(IRdmSqlSelectBuilder b) {
		    // Tests only the first join column pair, so joinedColumns must be non-empty or
		    // iterator().next() throws NoSuchElementException; in a left join that finds no match
		    // this column is null.
		    b.append(getAlias()).append(".").append(joinedColumns.iterator().next().getColumn()).append(" is null ");
		}

		/**
		 * Sums the main join and the joins registered so far, which leaves out this join while it
		 * is being constructed.
		 */
		private int getRegisteredColumnsCount() {
			int c = mainJoin.getColumns().size();
			for (Join j: joins) {
				c += j.getColumns().size();
			}
			return c;
		}

		@Override
		public Collection<IRdmTableNaturalColumn> getColumns() {
			return joinedResultSetColumn;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public void appendTableExpr(IRdmSqlSelectBuilder b) {
			b.append(leftJoin ? " left join " : " inner join ").append(joinedTableExpr, parameters).append(" ").append(getAlias()).append(" on ");
			GwtIterableUtils.appendJoinCollection(b, joinedColumns, " and ", new IRdmItemAppender<RdmJoinColumnPair, IRdmSqlSelectBuilder>(){
				@Override
				public void append(IRdmSqlSelectBuilder b, RdmJoinColumnPair cp) {
					// Compares a column of this joined table with a column of another join of this
					// builder; the pair's alias must be a MainJoin or Join, because it is cast to
					// IJoin.
					b.append(getAlias()).append(".").append(cp.getColumn()).append(" = ").append(((IJoin) cp.getAlias()).getAlias())
							.append(".").append(cp.getAliasColumn());
				}
			});
			if (additionalCondition != null) {
				// The condition is written into a separate builder so it can be left out entirely
				// when append reports that nothing was written, which keeps a dangling "and" out
				// of the on clause.
				IRdmSqlBuilder condBuilder = b.createBuilder();
				if (additionalCondition.append(condBuilder, this)) {
					//neprazdna
					b.append(" and (");
                    b.append(condBuilder);
                    b.append(" ) ");
				}         
			}
		}

		@Override
		public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
			return resultSetColumnToAliasColumn.get(column);
		}

		@Override
		public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmSqlJoin upToJoin) {
			b.append(getAlias()).append('.').append(column);
		}
	}
}
