package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

/**
 * SQL parser section for functions to be pushed down to a DB's SQL dialect.
 */
public abstract class RdmBEFunctionNode extends RdmAbstractFunctionNode {
    static {
        // This replaces the shared substring entry with a plain declaration, so arguments pass
        // through unchanged, without the index shift done by RdmDefaultSubstringFunction.
        functions.put(IRdmFunctionNames.SUBSTRING, new FunctionDeclaration(RdmExprType.STRING,
                IRdmFunctionNames.SUBSTRING, RdmExprType.STRING, RdmExprType.INTEGER, RdmExprType.INTEGER));
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    public RdmBEFunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
