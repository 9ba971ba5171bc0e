package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

/**
 * DB2 functions.
 */
public class RdmDB2FunctionNode extends RdmBEFunctionNode {
    static {
        // now() is rendered as CURRENT TIMESTAMP, with a space and without parentheses, replacing
        // any earlier now entry.
        functions.put(IRdmFunctionNames.NOW, new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT TIMESTAMP",
                IRdmFunctionNames.NOW));
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    RdmDB2FunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
