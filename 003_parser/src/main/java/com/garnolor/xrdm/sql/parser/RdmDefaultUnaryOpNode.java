/*
 * Single-operand node whose optional prefix and suffix words wrap the operand. For example, prefix
 * "not" gives " (not x) " and suffix "is null" gives " (x is null) ". Either may be null and is
 * then omitted together with its space. Its type is always BOOLEAN.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Collections;
import java.util.List;

class RdmDefaultUnaryOpNode extends RdmAbstractSqlNode {

	private final String sqlPrefix;
	private final String sqlSuffix;

	RdmDefaultUnaryOpNode(RdmExprType... allowedTypes) {
		this(null, null, allowedTypes);
	}
	
	RdmDefaultUnaryOpNode(String sqlPrefix, String sqlSuffix, RdmExprType... allowedTypes) {
		super(allowedTypes);
    	this.sqlPrefix = sqlPrefix;
    	this.sqlSuffix = sqlSuffix;
	}

	@Override
	public void toString(StringBuilder b) {
		b.append(" (");
		if (sqlPrefix != null) b.append(sqlPrefix).append(' ');
		appendFirstChild(b);
		if (sqlSuffix != null) b.append(' ').append(sqlSuffix);
		b.append(") ");
	}
	
	@Override
	public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
		return Collections.singletonList(RdmExprType.BOOLEAN);
	}

}
