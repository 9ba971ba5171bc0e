package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

/**
 * H2 functions.
 */
class RdmH2FunctionNode extends RdmBEFunctionNode {

    /**
     * The now function, rendered as the CURRENT_TIMESTAMP variable.
     */
    static {
        // This replaces any now entry already in the shared map once RdmH2FunctionNode is
        // initialized.
        functions.put(IRdmFunctionNames.NOW, new FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_TIMESTAMP", IRdmFunctionNames.NOW));
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    RdmH2FunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
