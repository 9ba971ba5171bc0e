/*
 * Turns literal text into a typed value: FLOAT text becomes a BigDecimal, BIG_INTEGER text a
 * BigInteger and STRING text stays as given, each wrapped with its type.
 */
package com.garnolor.xrdm.sql.parser.impl;

import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionCompiler;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionParser;

import java.math.BigDecimal;
import java.math.BigInteger;

public class RdmExprValueParser implements IAtcExpressionCompiler.IAtcParserValueParser<RdmExprType> {

	/**
	 * Shared instance; the private constructor leaves this object as the one get() returns.
	 */
	public static RdmExprValueParser INSTANCE = new RdmExprValueParser();
	
	public static RdmExprValueParser get() {
		return INSTANCE;
	}
	private RdmExprValueParser() {}

	@Override
	public IAtcExpressionParser.AtcParserValue<RdmExprType> parse(String text, RdmExprType valueType) {
		Object value;
		switch (valueType) {
			case FLOAT:
				value = new BigDecimal(text);
				break;
			case BIG_INTEGER:
				value = new BigInteger(text);
				break;
			case STRING:
				value = text;
				break;
			// Any other type, such as INTEGER or DATETIME, throws, so callers may ask only for
			// these three.
			default:
				throw new IllegalStateException("Internal error.");
		}
		return new IAtcExpressionParser.AtcParserValue<>(valueType, value);
	}
		
}
