/*
 * Compiles one SQL expression in stages. An ANTLR lexer and parser build a syntax tree, and
 * compile maps each tree node to an IRdmSqlNode. The node tree is then analyzed (collecting
 * literal values), type-checked and rendered to native SQL. Result gathers lexer, parser and
 * semantic errors in one list, and each later stage runs only while that list is empty. A single
 * parser instance is reused, so parse holds its lock for the whole run and concurrent calls are
 * serialized.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.compile.CaseInsensitiveLetterCharStream;
import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.Tree;

public class RdmSqlCompiler {

	/**
	 * Created without a token stream; parse supplies a new one on each run.
	 */
	private final RdmSqlParser parser = new RdmSqlParser(null);
	/**
	 * Token names used to word RecognitionException messages.
	 */
	private final String[] tokenNames = parser.getTokenNames();
	private final IRdmNodeFactory nodeFactory;

	public RdmSqlCompiler(IRdmNodeFactory nodeFactory) {
		this.nodeFactory = nodeFactory;
	}

	public Result compile(RdmSqlInput input, IRdmParserValueParser valueParser) {
		// A fresh Result per call, so errors from earlier compilations never carry over.
		Result result = new Result(input);
		parse(result, valueParser);
		return result;
	}

	/**
	 * Public so a caller can pass its own Result. Messages are only ever added, so reusing a
	 * Result keeps earlier errors and suppresses the later stages.
	 */
	public IRdmSqlNode parse(Result result, IRdmParserValueParser valueParser) {
		synchronized (parser) {
			RdmSqlLexer lexer = new RdmSqlLexer(new CaseInsensitiveLetterCharStream(result.input.getSql()));
			// The Result is the error reporter for both lexer and parser, so their errors land in
			// the same list as semantic ones.
			lexer.setErrorReporter(result);
			TokenStream stream = new CommonTokenStream(lexer);
			parser.setTokenStream(stream);
			parser.setErrorReporter(result);
			RdmSqlParser.main_return ret = null;
			try {
				ret = parser.main();
				// Null when the root token type has no mapping; in that case no SQL or values are
				// set.
				IRdmSqlNode node = compile(ret.tree, null, result);
				result.setNode(node);
				StringBuilder b = new StringBuilder();
				if (node != null) {
					List<RdmParserValue> values = new ArrayList<>();
					// Literal nodes append their parsed values here as analysis walks the tree.
					node.analyze(result, result.input, values, null, valueParser);
					if (!result.isError()) {
						// Called for the errors it reports; the returned types are not used.
						node.getTypes(result.input, valueParser, result);
					}
					// SQL and values are published only when no error was reported, so a failed
					// Result can still carry the node but has no SQL.
					if (!result.isError()) {
						node.toString(b);
						result.setNativeSql(b.toString());
						result.setValues(values);
					}
				}
				return node;
			} catch (RecognitionException e) {
				// A syntax error thrown by the parser is recorded, and no node is returned.
				result.reportError(tokenNames, e);
				return null;
			}
		}
	}

	// case labels are token types of the generated parser
	private IRdmSqlNode compile(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter) {
		IRdmSqlNode node;
		// A token type without a case yields null, and its whole subtree is skipped because the
		// child loop below is never reached. The parent then gets no child for it.
		switch (tree.getType()) {
		case RdmSqlParser.AND:
		case RdmSqlParser.OR:
			node = new RdmDefaultBinaryOpNode(tree, parent, reporter);
			break;
		case RdmSqlParser.NOT:
			node = new RdmDefaultUnaryOpNode("not", null, RdmExprType.numberArray());
			break;
		case RdmSqlParser.NOT_LIKE:
			node = new RdmDefaultRelOpNode("not like", tree, parent, reporter, RdmExprType.STRING);
			break;
		case RdmSqlParser.NOT_LIKE_ESCAPE:
			// The escape text is read from the third child of the tree.
			node = new RdmDefaultLikeOpNode("not like", tree, parent, reporter, tree.getChild(2).getText(), RdmExprType.STRING);
			break;
		case RdmSqlParser.IS_NOT_NULL:
			node = new RdmDefaultUnaryOpNode(null, "is not null");
			break;
		case RdmSqlParser.IS_NULL:
			node = new RdmDefaultUnaryOpNode(null, "is null");
			break;
		case RdmSqlParser.LIKE:
			node = new RdmDefaultLikeOpNode(tree.getText(), tree, parent, reporter, null, RdmExprType.STRING);
			break;
		case RdmSqlParser.LIKE_ESCAPE:
			node = new RdmDefaultLikeOpNode("like", tree, parent, reporter, tree.getChild(2).getText(), RdmExprType.STRING);
			break;
		case RdmSqlParser.IN:
			node = new RdmDefaultInNode(tree);
			break;
		case RdmSqlParser.LIST:
			node = new RdmDefaultListNode();
			break;
		case RdmSqlParser.CASE:
			node = new RdmDefaultCaseNode(tree);
			break;
		case RdmSqlParser.MUL_OP:
			node = new RdmDefaultMulOpNode(tree, RdmExprType.numberArray());
			break;
		case RdmSqlParser.FUNCTION:
			// The first child's text is the function name.
			node = nodeFactory.createFunctionNode(tree.getChild(0).getText(), tree);
			break;
		case RdmSqlParser.ADD_OP:
			node = new RdmDefaultAddOpNode(tree, RdmExprType.numberArray());
			break;
		case RdmSqlParser.EQ:
		case RdmSqlParser.GE:
		case RdmSqlParser.GT:
		case RdmSqlParser.LE:
		case RdmSqlParser.LT:
		case RdmSqlParser.NE:
			node = new RdmDefaultRelOpNode(tree.getText(), tree, parent, reporter);
			break;
		case RdmSqlParser.NAME:
		case RdmSqlParser.QUESTION:
			// NAME and QUESTION tokens both become column nodes labelled with their token text.
			node = nodeFactory.createColumnNode(tree.getText(), parent, reporter, tree);
			break;
		case RdmSqlParser.QNAME:
			String text = tree.getText();
			// Drops the first and last character, so a quoted name of length n yields its n-2
			// inner characters as the label.
			node = nodeFactory.createColumnNode(text.substring(1, text.length() - 1), parent, reporter, tree);
			break;
		case RdmSqlParser.FALSE:
		case RdmSqlParser.FLOAT:
		case RdmSqlParser.INTEGER:
		case RdmSqlParser.NULL:
		case RdmSqlParser.STRING:
		case RdmSqlParser.TRUE:
			node = nodeFactory.createLiteralNode(tree, parent, reporter);
			break;
		default:
			return null;
		}
		// Children are compiled depth-first in tree order, each with the new node as parent;
		// unmapped children are dropped.
		for (int i = 0; i < tree.getChildCount(); ++i) {
			IRdmSqlNode childNode = compile(tree.getChild(i), node, reporter);
			if (childNode != null) node.addChild(childNode);
		}

		return node;
	}

	/**
	 * Collects everything one compilation produces: error messages, the root node, the rendered
	 * SQL and the literal values.
	 */
	public static class Result implements IRdmParseErrorReporter {

		private final List<RdmParserError> messages = new ArrayList<>();
		private final RdmSqlInput input;
		private IRdmSqlNode node;
		private String nativeSql;
		private final List<RdmParserValue> values = new ArrayList<>();

		public List<RdmParserValue> getValues() {
			return values;
		}

		public Result(RdmSqlInput input) {
			this.input = input;
		}

		public boolean isError() {
			// Any message, including an internal error, counts as failure.
			return !messages.isEmpty();
		}

		public Collection<RdmParserError> getMessages() {
			return messages;
		}

		public void reportError(String[] tokenNames, RecognitionException e) {
			messages.add(CompilerMessageHelper.createParseError(e, tokenNames));
		}

		public String getNativeSql() {
			return nativeSql;
		}

		public void setNativeSql(String nativeSql) {
			this.nativeSql = nativeSql;
		}

		public void internalError() {
			// Internal errors carry no position, hence a start and length of 0.
			messages.add(new RdmParserError("Internal error.", 0, 0));
		}

		public void setValues(List<RdmParserValue> values) {
			// Copies the entries, so later changes to the list passed in do not reach the Result.
			this.values.clear();
			this.values.addAll(values);
		}

		@Override
		public void reportError(RdmParserError err) {
			messages.add(err);
		}

		public IRdmSqlNode getNode() {
			return node;
		}

		public void setNode(IRdmSqlNode node) {
			this.node = node;
		}

	}

	/**
	 * Error text with a start and a length. For start 4 and length 3, toString gives "4,3:Invalid
	 * syntax".
	 */
	public static class RdmParserError {

		private final String error;
		private final int start;
		private final int length;

		public String getError() {
			return error;
		}

		public int getStart() {
			return start;
		}

		public int getLength() {
			return length;
		}

		public RdmParserError(String error, int start, int length) {
			this.error = error;
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			return start + "," + length + ":" + error;
		}

	}

}
