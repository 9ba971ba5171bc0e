/*
 * CASE expression node whose children alternate between condition and result, with an optional
 * trailing else value. Rendering walks the children in pairs, and type inference intersects the
 * types of all result branches.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultCaseNode extends RdmAbstractSqlNode implements IRdmSqlNode {
    private final Tree tree;

    public RdmDefaultCaseNode(Tree tree) {
        super();
        this.tree = tree;
    }

    @Override
    public void toString(StringBuilder b) {
        // Requires at least two children: the first condition and its result.
        b.append("case when ");
        children.get(0).toString(b);
        b.append(" then ");
        children.get(1).toString(b);

        final int l = children.size();
        for (int i = 2; i < l; i++) {
            // Even positions after index 1 start a new branch; the last one turns into else when
            // the child count is odd. E.g. five children [c1,r1,c2,r2,e] render "case when c1 then
            // r1 when c2 then r2 else e end ".
            if (i % 2 == 0) {
                if (i == l - 1) {
                    b.append(" else ");
                } else {
                    b.append(" when ");
                }
                children.get(i).toString(b);
            }
            if (i % 2 == 1) {
                b.append(" then ");
                children.get(i).toString(b);
            }
        }
        b.append(" end ");
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        List<RdmExprType> types = null;
        int i = 0;
        for (IRdmSqlNode n : children) {
            // Only result positions count: odd indices, plus the final else when the count is odd.
            // For five children these are indices 1, 3 and 4.
            if (i % 2 == 1 || ((children.size() % 2 == 1) && i == children.size() - 1)) {
                Collection<RdmExprType> nTypes = n.getTypes(input, parser, reporter);
                if (types == null) {
                    types = new ArrayList<>(nTypes);
                } else {
                    // Each further branch narrows the candidate set to types it also supports.
                    types.retainAll(nTypes);
                }
            }
            i++;
        }
        if (types.size() == 0) {
            reporter.reportError(CompilerMessageHelper.createParseError("Incompatible types.", tree));
        }
        return types;
    }

}
