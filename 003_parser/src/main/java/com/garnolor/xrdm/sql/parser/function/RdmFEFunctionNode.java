/*
 * Front-end node that registers now() with no arguments and substring with an analyzer that turns
 * its literal 0-based beginIndex into a 1-based value.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

/**
 * FE functions.
 */
public class RdmFEFunctionNode extends RdmAbstractFunctionNode {

    static {
        functions.put(IRdmFunctionNames.NOW, new FunctionDeclaration(RdmExprType.DATETIME, IRdmFunctionNames.NOW));

        // Because the map is shared, this entry and the one from RdmBEFunctionNode replace each
        // other, depending on which class loads last.
        functions.put(IRdmFunctionNames.SUBSTRING, new RdmDefaultSubstringFunction(RdmExprType.STRING,
                        IRdmFunctionNames.SUBSTRING, RdmExprType.STRING, RdmExprType.INTEGER, RdmExprType.INTEGER));
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    public RdmFEFunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
