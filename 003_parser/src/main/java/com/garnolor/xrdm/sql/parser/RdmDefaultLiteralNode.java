/*
 * Leaf node for one literal token of the parsed expression. The constructor keeps only the token
 * type and text. analyze turns the text into an RdmParserValue and appends it to the shared values
 * list, while toString writes a "?" in its place. NULL is the exception: it adds no value and is
 * written inline. getTypes reports which expression types the literal may take during type
 * checking.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultLiteralNode implements IRdmSqlNode {

	private final int type;
	public final String text;

	public RdmDefaultLiteralNode(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter) {
		type = tree.getType();
		text = tree.getText();
	}

	// literal token types: 14 false, 15 float, 21 integer, 38 null, 42 string, 43 true
	public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser) {
		RdmParserValue value;
		// Integers are handed to the value parser as BIG_INTEGER and floats as FLOAT. Strings and
		// booleans are built directly. An unrecognized token type reports an internal error and
		// adds nothing.
		switch (type) {
		case RdmSqlParser.INTEGER:
			value = parser.parse(text, RdmExprType.BIG_INTEGER);
			break;
		case RdmSqlParser.FLOAT:
			value = parser.parse(text, RdmExprType.FLOAT);
			break;
		case RdmSqlParser.STRING:
			value = new RdmParserValue(RdmExprType.STRING, extractStringValue());
			break;
		case RdmSqlParser.NULL:
			value = null;
			break;
		case RdmSqlParser.TRUE:
			value = new RdmParserValue(RdmExprType.BOOLEAN, true);
			break;
		case RdmSqlParser.FALSE:
			value = new RdmParserValue(RdmExprType.BOOLEAN, false);
			break;
		default:
			reporter.internalError();
			value = null;
		}
		// NULL literals and the internal-error case leave the values list unchanged.
		if (value != null) values.add(value);
	}

	private String extractStringValue() {
		// Drops the first and last character, the quotes, and collapses each doubled quote, so the
		// text 'it''s' yields it's. Text shorter than two characters makes substring throw.
		String trimmedQuotesText = text.substring(1, text.length() - 1);
		return trimmedQuotesText.replace("''", "'");
	}

	public void toString(StringBuilder b) {
		if (RdmSqlParser.NULL == type) {
			b.append(" null ");
		}
		else {
			b.append("?");
		}
	}

	public void addChild(IRdmSqlNode child) {
		// Literals are leaves, so any child the compiler tries to attach ends here with an
		// exception.
		throw new IllegalStateException("Internal error.");
	}

	@Override
	public IRdmSqlNode getFirstChild() {
		return null;
	}

	@Override
	public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {

		List<RdmExprType> types = new ArrayList<>();

		// An integer literal may fit any of three numeric types, and NULL may take every type. An
		// unknown token type yields an empty list.
		switch (type) {
		case RdmSqlParser.INTEGER:
			types.add(RdmExprType.INTEGER);
			types.add(RdmExprType.LONG_INTEGER);
			types.add(RdmExprType.FLOAT);
			break;
		case RdmSqlParser.FLOAT:
			types.add(RdmExprType.FLOAT);
			break;
		case RdmSqlParser.STRING:
			types.add(RdmExprType.STRING);
			break;
		case RdmSqlParser.TRUE:
		case RdmSqlParser.FALSE:
			types.add(RdmExprType.BOOLEAN);
			break;
		case RdmSqlParser.NULL:
			types.addAll(RdmExprType.allTypesList());
			break;
		}

		return types;

	}

	public int getType() {
		return type;
	}

}
