/*
 * Dialect function node whose static initializer registers `now` in the inherited `functions`
 * table as a FunctionAsVariable of DATETIME type written CURRENT_DATE.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

class RdmTeradataFunctionNode extends RdmBEFunctionNode {

    static {
        functions.put("now", new RdmAbstractFunctionNode.FunctionAsVariable(RdmExprType.DATETIME, "CURRENT_DATE", "now"));
    }

    RdmTeradataFunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
