/*
 * LIKE-style relational operator node that can carry an escape literal.
 */
package com.garnolor.xrdm.sql.parser;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultLikeOpNode extends RdmDefaultRelOpNode {

    private final String escapeLiteral;

    public RdmDefaultLikeOpNode(String op, Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter,
                                String escapeLiteral, RdmExprType... allowedTypes) {
        super(op, tree, parent, reporter, allowedTypes);
        this.escapeLiteral = escapeLiteral;
    }

    protected void appendSuffix(StringBuilder b) {
        // A null escape literal adds nothing; otherwise " escape <literal> " is appended exactly
        // as given.
        if (escapeLiteral != null) {
            b.append(" escape ").append(escapeLiteral).append(" ");
        }
    }
}
