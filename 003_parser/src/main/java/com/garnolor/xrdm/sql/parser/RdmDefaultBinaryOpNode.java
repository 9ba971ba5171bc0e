/*
 * Binary operator node that renders " (a op b) ", spaces included, with the operator text from the
 * parse tree. Its result types are the types both operands share; when they share none, an error
 * is reported through the shared helper.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultBinaryOpNode extends RdmAbstractSqlNode implements IRdmSqlNode {

    private final String op;
    private final Tree tree;

    public RdmDefaultBinaryOpNode(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter) {
        // No allowed types are given, so operand types are not narrowed.
        super();
        this.tree = tree;
        this.op = tree.getText();
    }

    @Override
    public void toString(StringBuilder b) {
        b.append(" (");
        appendFirstChild(b);
        b.append(' ').append(op).append(' ');
        appendSecondChild(b);
        b.append(") ");
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser,
                                            IRdmParseErrorReporter reporter) {
        return RdmAbstractSqlNode.getTypes(input, parser, reporter, this, tree);
    }
}
