/*
 * Holds the expression text and a label-to-column map for resolving names. An optional flag lets
 * the label "?" stand for an argument placeholder of any type.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL parser input - expression with column labels.
 * 
 */
public class RdmSqlInput {

	private final String sql;
	private final Map<String, RdmParserColumn> label2name = new HashMap<>();
	private boolean supportsArgumentPlaceholders;

	public RdmSqlInput(String sql) {
		this(sql, false);
	}

	public RdmSqlInput(String sql, boolean supportsArgumentPlaceholders) {
		this.sql = sql;
		this.supportsArgumentPlaceholders = supportsArgumentPlaceholders;
	}

	public void addColumn(Object name, String label, RdmExprType type) {
		// A repeated label replaces the earlier column.
		label2name.put(label, new RdmParserColumn(type, name, label));
	}

	/**
	 * Returns every expression type for "?" when placeholders are enabled. It returns null
	 * otherwise, and for any other label.
	 */
	public Collection<RdmExprType> getArgumentPlaceholder(String label) {
		if (!supportsArgumentPlaceholders) {
			return null;
		}
		if ("?".equals(label)) {
			return RdmExprType.allTypesList();
		} else {
			return null;
		}
	}

	public RdmParserColumn getName(String label) {
		// Returns null for a label that was never added.
		return label2name.get(label);
	}

	public String getSql() {
		return sql;
	}

}
