/*
 * Dialect function node whose static initializer registers `now` in the inherited `functions`
 * table as a FunctionAsVariable of DATETIME type written SYSDATE.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

class RdmOracleFunctionNode extends RdmBEFunctionNode {
    static {
        functions.put("now", new RdmAbstractFunctionNode.FunctionAsVariable(RdmExprType.DATETIME, "SYSDATE", "now"));
    }

    RdmOracleFunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
