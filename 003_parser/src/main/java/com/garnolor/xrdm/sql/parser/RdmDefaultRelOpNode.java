/*
 * Binary comparison node that renders both operands around the operator text inside parentheses.
 * It type-checks its operands through the base class and always yields BOOLEAN. Its analysis hook
 * rejects a bare NULL literal on either side unless an earlier operand of the enclosing AND passes
 * the test in parentContainsPreceedingNullCheck.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultRelOpNode extends RdmAbstractSqlNode {

	private final String op;
	private final Tree tree;
	private final IRdmSqlNode parent;

	public RdmDefaultRelOpNode(String op, Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter, RdmExprType... allowedTypes) {
		super(allowedTypes);
		this.tree = tree;
		this.op = op;
		this.parent = parent;
	}

	@Override
	protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
		// Only direct literal children count, so a NULL nested deeper, say inside a function call,
		// is not examined here.
		if ((isChildNull(0) || isChildNull(1)) && !parentContainsPreceedingNullCheck(tree.getParent())) {
			reporter.reportError(
					CompilerMessageHelper.createParseError(
							"Invalid syntax. NULL occured in \"=\" operator, use either \"IS (NOT) NULL\" to compare with NULL or ensure "
							+ "\"=\" operator with preceding \"value IS NOT NULL\" AND condition", tree));
		}
	}

	private Optional<RdmDefaultLiteralNode> getLiteral(int index) {
		// A node with fewer children is treated as having no literal at that index rather than
		// failing.
		if (index >= children.size()) {
			return Optional.empty();
		}
		return Optional.of(children.get(index))
				.filter(node -> node instanceof RdmDefaultLiteralNode)
				.map(node -> (RdmDefaultLiteralNode) node);
	}

	// token type 38 is the NULL literal
	private boolean isChildNull(int index) {
		return getLiteral(index)
				.map(node -> node.getType() == RdmSqlParser.NULL)
				.orElse(false);
	}

	// token types: 5 AND, 23 IS NOT NULL, 38 NULL literal
	private boolean parentContainsPreceedingNullCheck(Tree parentTree) {
		// Only an immediately enclosing AND can excuse the NULL; under OR or at the root the error
		// stands.
		if (parentTree == null || parentTree.getType() != RdmSqlParser.AND) {
			return false;
		}

		// Scans the AND's operands left to right and stops at this comparison, so only operands
		// written before it count. A nested AND among those earlier operands is searched
		// recursively and in full. The first IS NOT NULL operand met decides the result: true only
		// when its own operand token is the NULL literal. Example: in "a = NULL AND b > 1" the
		// loop reaches this comparison at index 0 and returns false.
		for (int i = 0; i < parentTree.getChildCount(); i++) {
			Tree childTree = parentTree.getChild(i);

			if (RdmSqlParser.IS_NOT_NULL == childTree.getType()) {
				return childTree.getChild(0).getType() == RdmSqlParser.NULL;
			}
			if (RdmSqlParser.AND == childTree.getType() && parentContainsPreceedingNullCheck(childTree)) {
				return true;
			}
			if (parentTree.getChild(i) == tree) {
				return false;
			}
		}

		return false;
	}

	@Override
	public void toString(StringBuilder b) {
		b.append(" (");
		appendFirstChild(b);
		b.append(' ').append(op).append(' ');
		appendSecondChild(b);
		appendSuffix(b);
		b.append(") ");
	}

	/**
	 * Hook that runs after the second operand and before the closing parenthesis; it is empty
	 * here.
	 */
	protected void appendSuffix(StringBuilder b) {
	}

	@Override
	public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
		// checkTypes reports operand type errors through the reporter, and the result is BOOLEAN
		// whatever it finds.
		checkTypes(input, parser, reporter, this, tree);
		return Collections.singletonList(RdmExprType.BOOLEAN);
	}

}
