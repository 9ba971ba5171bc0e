/*
 * Parenthesised, comma-separated list node, e.g. " (a,b) ".
 */
package com.garnolor.xrdm.sql.parser;

import java.util.ArrayList;
import java.util.List;

public class RdmDefaultListNode extends RdmAbstractSqlNode implements IRdmSqlNode {

    public RdmDefaultListNode() {
        super();
    }

    @Override
    public void toString(StringBuilder b) {
        b.append(" (");
        boolean first = true;
        for (final IRdmSqlNode node : children) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            node.toString(b);
        }
        b.append(") ");
    }

    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        // The result is the first element's types narrowed by each later element's; an empty list
        // yields no types. No error is reported here when the types conflict.
        final List<RdmExprType> types = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            if (i == 0) {
                types.addAll(children.get(i).getTypes(input, parser, reporter));
            } else {
                types.retainAll(children.get(i).getTypes(input, parser, reporter));
            }
        }
        return types;
    }
}
