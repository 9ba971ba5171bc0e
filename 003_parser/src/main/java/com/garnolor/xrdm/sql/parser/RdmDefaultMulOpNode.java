package com.garnolor.xrdm.sql.parser;

import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * Binary multiplicative operator. Renders "(a*b)": the children and the operator text in
 * parentheses, with no spaces added.
 */
public class RdmDefaultMulOpNode extends RdmAbstractSqlNode implements IRdmSqlNode {

	private final String op;
	private final Tree tree;
	
	public RdmDefaultMulOpNode(Tree tree, RdmExprType... allowedTypes) {
		super(allowedTypes);
		this.tree = tree;
		op = tree.getText();
	}

	@Override
	public void toString(StringBuilder b) {
		b.append('(');
		appendFirstChild(b);
    	b.append(op);
		appendSecondChild(b);
		b.append(')');
	}

	@Override
	public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
		// The result type comes from the children through the shared helper.
		return RdmAbstractSqlNode.getTypes(input, parser, reporter, this, tree);
	}

}
