/*
 * Derby node that renders now() as the CURRENT_TIMESTAMP variable and replaces concat with a
 * version written as the || operator. That version binds values only for arguments that are not
 * literals, and it rejects concat when both arguments are columns.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.xrdm.sql.parser.IRdmParserValueParser;
import com.garnolor.xrdm.sql.parser.IRdmSqlNode;
import com.garnolor.xrdm.sql.parser.RdmDefaultColumnNode;
import com.garnolor.xrdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmParserValue;
import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;
import com.garnolor.xrdm.sql.parser.RdmSqlInput;

import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * Derby.
 */
class RdmDerbyFunctionNode extends RdmBEFunctionNode {

    static {
        // The declaration has no argument types, so getTypes reports an error if now is called
        // with any argument. It replaces any earlier now entry in the shared map.
        functions.put(IRdmFunctionNames.NOW, new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP",
                IRdmFunctionNames.NOW));
        functions.put(IRdmFunctionNames.CONCAT, new FunctionDeclaration(RdmExprType.STRING,
                IRdmFunctionNames.CONCAT, RdmExprType.STRING, RdmExprType.STRING) {

            @Override
            public void analyze(IRdmParseErrorReporter reporter,
                    RdmSqlInput input, List<RdmParserValue> values,
                    IRdmSqlNode parent, IRdmParserValueParser parser,
                    List<IRdmSqlNode> children) {
                // This returns before either argument is analyzed, so a call with the wrong count
                // adds nothing to values.
                if (children.size() != 2) {
                    reporter.reportError(new RdmSqlCompiler.RdmParserError("Invalid number of parameters for function concat.", 0, 0));
                    return;
                }
                final IRdmSqlNode ch1 = children.get(0);
                final IRdmSqlNode ch2 = children.get(1);
                // Literals are never analyzed here, so they add no parser values; toString writes
                // their text straight into the SQL instead.
                if (ch1 instanceof RdmDefaultLiteralNode
                        || ch2 instanceof RdmDefaultLiteralNode) {
                    // one is literal: go on
                } else {
                    // Only the case where both arguments are column nodes is refused. Any other
                    // pair of non-literals, such as a nested function and a column, falls through
                    // and is analyzed.
                    if (ch1 instanceof RdmDefaultColumnNode
                            && ch2 instanceof RdmDefaultColumnNode) {
                        reporter.reportError(new RdmSqlCompiler.RdmParserError("Concat function is not supported on Derby DB!", 0, 0));
                        return;
                    }
                }
                if (!(ch1 instanceof RdmDefaultLiteralNode)) {
                    ch1.analyze(reporter, input, values, parent, parser);
                }
                if (!(ch2 instanceof RdmDefaultLiteralNode)) {
                    ch2.analyze(reporter, input, values, parent, parser);
                }
            }

            private String getText(RdmDefaultLiteralNode node) {
                return node.text;
            }

            @Override
            public void toString(StringBuilder b,
                    List<IRdmSqlNode> children) {
                // This assumes exactly two children, the count that analyze checks. For example, a
                // column and the literal 'x' render as " (", then the column's own text, then " ||
                // 'x') ".
                b.append(" (");
                appendMaybeLiteral(b, children.get(0));
                b.append(" || ");
                appendMaybeLiteral(b, children.get(1));
                b.append(") ");
            }

            private void appendMaybeLiteral(StringBuilder b, IRdmSqlNode node) {
                // A literal is written as its raw text and is not bound as a value, which matches
                // analyze skipping it.
                if (node instanceof RdmDefaultLiteralNode) {
                    b.append(getText((RdmDefaultLiteralNode) node));
                } else {
                    node.toString(b);
                }
            }
        });
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    RdmDerbyFunctionNode(String name, Tree tree) {
        super(name, tree);
    }

}
