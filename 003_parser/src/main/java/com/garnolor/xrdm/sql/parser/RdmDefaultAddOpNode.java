/*
 * Arithmetic operator node for one or two operands, using the operator text from the parse tree.
 * With two children it renders "(a op b)" and takes its types from the shared intersection of both
 * operands; with one child it renders the unary form "(op a)" and narrows that child's types. In
 * both forms the result is restricted to the allowed types given at construction.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Collection;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultAddOpNode extends RdmAbstractSqlNode implements IRdmSqlNode {

    private final String op;
    private final Tree tree;

    public RdmDefaultAddOpNode(Tree tree, RdmExprType... allowedTypes) {
        super(allowedTypes);
        this.tree = tree;
        this.op = tree.getText();
    }

    @Override
    protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
    }

    @Override
    public void toString(StringBuilder b) {
        b.append('(');
        if (children.size() == 2) {
            appendFirstChild(b);
            b.append(op);
            appendSecondChild(b);
        } else {
            b.append(op);
            appendFirstChild(b);
        }
        b.append(')');
    }

    @Override
    public Collection<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser,
                                            IRdmParseErrorReporter reporter) {
        if (children.size() == 2) {
            // The shared helper reports "Incompatible types." when the operands have no type in
            // common.
            return RdmAbstractSqlNode.getTypes(input, parser, reporter, this, tree);
        } else {
            return restrictTypes(getFirstChild().getTypes(input, parser, reporter), this);
        }
    }

}
