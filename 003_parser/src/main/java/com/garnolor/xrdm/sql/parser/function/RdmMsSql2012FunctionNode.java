/*
 * Dialect function node whose static initializer registers `now` as a DATETIME call written
 * GETDATE and `length` as an INTEGER call written LEN, taking one STRING.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.RdmExprType;

import org.antlr.runtime.tree.Tree;

class RdmMsSql2012FunctionNode extends RdmBEFunctionNode {
    static {
        functions.put("now", new RdmAbstractFunctionNode.FunctionDeclaration(RdmExprType.DATETIME, "GETDATE"));
        functions.put("length", new RdmAbstractFunctionNode.FunctionDeclaration(RdmExprType.INTEGER, "LEN", RdmExprType.STRING));
    }

    RdmMsSql2012FunctionNode(String name, Tree tree) {
        super(name, tree);
    }
}
