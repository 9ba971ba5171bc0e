/*
 * IN predicate node that renders "a in " followed by its second child, typically a list. Its type
 * is always BOOLEAN.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultInNode extends RdmAbstractSqlNode implements IRdmSqlNode {

    private final Tree tree;

    public RdmDefaultInNode(Tree tree) {
        super();
        this.tree = tree;
    }

    @Override
    public void toString(StringBuilder b) {
        appendFirstChild(b);
        b.append(" in ");
        appendSecondChild(b);
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {

        // The check only reports an error when the operand types share nothing; its boolean result
        // is ignored, and BOOLEAN is returned either way.
        checkTypes(input, parser, reporter, this, tree);
        return Collections.singletonList(RdmExprType.BOOLEAN);
    }

}
