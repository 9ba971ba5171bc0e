package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps operator ids to SQL operators. The four fixed ids render LIKE-based comparisons. Any other
 * id is emitted verbatim as the operator text and cached on first use.
 */
public class RdmSqlOperatorFactory {

	private final Map<String, IRdmSqlOperator> operatorMap = new HashMap<>();

	private static final String OP_CONTAINS = "CONTAINS";
	private static final String OP_EXCEPT = "EXCEPT"; // this one is not LIKE OP_CONTAINS, but NOT LIKE OP_CONTAINS in fact
	private static final String OP_BEGINS_WITH = "BEGINS_WITH";
	private static final String OP_ENDSWITH = "ENDS_WITH";

	RdmSqlOperatorFactory() {
		operatorMap.put(OP_CONTAINS, new ContainsOperator());
		operatorMap.put(OP_EXCEPT, new ExceptOperator());
		operatorMap.put(OP_BEGINS_WITH, new BeginsWithOperator());
		operatorMap.put(OP_ENDSWITH, new EndsWithOperator());
	}

	/**
	 * An unknown id becomes a DefaultOperator and is stored. The statements passed on that first
	 * call stay bound to the id for all later calls.
	 */
	public IRdmSqlOperator getOperator(String operatorId, IRdmStatementsInternal statements) {
		IRdmSqlOperator op = operatorMap.get(operatorId);
		if(op == null) {
			op = new DefaultOperator(operatorId, statements);
			operatorMap.put(operatorId, op);
		}
		return op;
	}

	/**
	 * Renders the id itself as SQL and binds the value through the default adapter, using the
	 * statements captured when it was created.
	 */
	private static class DefaultOperator implements IRdmSqlOperator {

		private final String sql;
		private final IRdmStatementsInternal statements;

		private DefaultOperator(String sql, IRdmStatementsInternal statements) {
			this.sql = sql;
			this.statements = statements;
		}

		@Override
		public String render() {
			return sql;
		}

		@Override
		public IRdmSqlBuilder renderSuffix(RdmFilterDefinition.IRdmExpressionNode left, RdmFilterDefinition.IRdmExpressionNode right, IRdmSqlBuilder pb) {
			return null; // default operator has no suffix
		}

		@Override
		public void toSqlStatement(int index, PreparedStatement statement, RdmColumnType type, Object value,
				IRdmDataSource.IRdmAccessStrategyOverrider accessStrategyOverrider) throws SQLException {
			// default adapter uses statements related adapter
			IRdmSqlValueAdapter.DEFAULT_VALUE_ADAPTER.toSqlStatement(index, statement, type, value, statements);
		}
	}

	private static class ContainsOperator implements IRdmSqlOperator {

		@Override
		public String render() {
			return "like";
		}

		@Override
		public IRdmSqlBuilder renderSuffix(RdmFilterDefinition.IRdmExpressionNode left, RdmFilterDefinition.IRdmExpressionNode right, IRdmSqlBuilder pb) {
			// The right operand must be a Literal; any other node fails the cast with
			// ClassCastException.
			Object v = ((RdmFilterDefinition.Literal)right).getRawValue();
			String sv = asString(v);
			// trimToNull makes a whitespace-only value count as empty. "  " therefore adds " or
			// <left> is null".
			if( StringUtil.trimToNull(sv)==null ) {
				// an empty value should match rows with null values too, which LIKE '%%' does not
				// we might encapsulate some custom logic in subclasses
				return pb.createBuilder().append(" or ").append(left.toSql(null, pb)).append(" is null");
			} else {
				// no suffix
				return null;
			}
		}

		@Override
		public void toSqlStatement(int index, PreparedStatement statement, RdmColumnType type, Object value,
				IRdmDataSource.IRdmAccessStrategyOverrider accessStrategyOverrider) throws SQLException {
			// statements related adapter does not suit since we always need strings
			// may be registered statement is of a different type than STRING, cast the value to its canonical string value
			String adaptedValue = adaptValue(value, type);
			// The value is always bound as STRING, whatever the column type, because LIKE needs
			// the wildcarded text.
			RdmColumnType.STRING.getAccessStrategy().toSqlStatement(index, adaptedValue, statement);
		}

		/**
		 * "abc" becomes "%abc%". Returns null for column types that concat does not handle, and
		 * that null is then bound.
		 */
		public String adaptValue(Object value, RdmColumnType type) {
			return concat(type, "%", value, "%");
		}
	}

	/**
	 * LIKE value% instead of LIKE %value%
	 */
	public static class BeginsWithOperator extends ContainsOperator {

		/**
		 * "abc" becomes "abc%".
		 */
		@Override
		public String adaptValue(Object value, RdmColumnType type) {
			return concat(type, value, "%");
		}
	}

	/**
	 * LIKE %value instead of LIKE %value%
	 */
	public static class EndsWithOperator extends ContainsOperator {

		/**
		 * "abc" becomes "%abc".
		 */
		@Override
		public String adaptValue(Object value, RdmColumnType type) {
			return concat(type, "%", value);
		}
	}

	/**
	 * CaseCapableString is unwrapped to its canonical value. Other objects use toString, and null
	 * stays null.
	 */
	private static String asString(Object o) {
		if( o instanceof CaseCapableString ) {
			return ((CaseCapableString)o).getCanonicalValue();
		}
		return o != null ? o.toString() : null;
	}

	/**
	 * Renders NOT LIKE but keeps the inherited "%value%" wrapping, so it excludes values
	 * containing the text.
	 */
	public static class ExceptOperator extends ContainsOperator {

		@Override
		public String render() {
			return "not like";
		}

		@Override
		public IRdmSqlBuilder renderSuffix(RdmFilterDefinition.IRdmExpressionNode left, RdmFilterDefinition.IRdmExpressionNode right, IRdmSqlBuilder pb) {
			Object v = ((RdmFilterDefinition.Literal)right).getRawValue();
			String sv = asString(v);
			// This is the reverse condition of ContainsOperator: the null suffix is added only
			// when the value is non-empty.
			if( StringUtil.trimToNull(sv)!=null ) {
				// NOT LIKE with a non-empty value never matches null values, so they are added explicitly
				// we might encapsulate some custom logic in subclasses
				return pb.createBuilder().append(" or ").append(left.toSql(null, pb)).append(" is null ");
			} else {
				// no suffix
				return null;
			}
		}
	}

	/**
	 * Concatenates a string values
	 */
	private static String concat(RdmColumnType returnType, Object ... objects) {
		boolean ccs = RdmColumnType.CASE_INSENSITIVE_STRING.equals(returnType) || RdmColumnType.CASE_SENSITIVE_STRING.equals(returnType);
		// Only string-like types are concatenated; every other type yields null.
		switch(returnType) {
		case CASE_INSENSITIVE_STRING: // the same as string but in addition to character strings can handle null arguments (yields removal of it)
		case CASE_SENSITIVE_STRING:
		case STRING:
		case MNREFERENCES:
			StringBuilder b = new StringBuilder();
			// Parts are joined in order with no separator: "%", "abc", "%" gives "%abc%".
			GwtIterableUtils.appendJoinArray(b, objects, null, new GwtIterableUtils.IRdmItemToString<Object>() {
				@Override
				public void append(StringBuilder b, Object i) {
					// Null parts are skipped, so a null value with "%", "%" gives "%%".
					if(i != null) {
						// This is an exact class check. A subclass of CaseCapableString is
						// appended via toString, not its canonical value.
						if(CaseCapableString.class.equals(i.getClass())) {
							b.append(((CaseCapableString)i).getCanonicalValue());
						} else {
							b.append(i);
						}
					}
				}
			});
			return b.toString();
		default:
			return null;
		}
	}
}
