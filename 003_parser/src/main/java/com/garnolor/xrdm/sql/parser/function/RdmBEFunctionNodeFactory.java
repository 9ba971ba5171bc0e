/*
 * Picks the function node class for a database type, so that function names are checked and
 * rendered in that database's SQL. Creating the first node of a class runs its static block, which
 * adds that class's entries to the function map shared by all node classes; entries are keyed only
 * by name.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.IRdmSqlNode;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;

import org.antlr.runtime.tree.Tree;

/**
 * Creates functions for given DB.
 */
public class RdmBEFunctionNodeFactory {

    /**
     * Creates function node.
     */
    public static IRdmSqlNode getFunctionNode(RdmExprDatabaseType databaseType, String name, Tree tree) {
        // Any type without a case here ends in the exception. Because this is a switch on an enum,
        // a null databaseType throws NullPointerException before any case is tried.
        switch (databaseType) {
            case DB2:
                return new RdmDB2FunctionNode(name, tree);
            case DERBY:
                return new RdmDerbyFunctionNode(name, tree);
            case MSSQL2005:
                return new RdmMsSql2005FunctionNode(name, tree);
            case MSSQL2012:
                return new RdmMsSql2012FunctionNode(name, tree);
            case ORACLE:
                return new RdmOracleFunctionNode(name, tree);
            case POSTGRES:
                return new RdmPostgresFunctionNode(name, tree);
            case TERADATA:
                return new RdmTeradataFunctionNode(name, tree);
            case H2:
                return new RdmH2FunctionNode(name, tree);
            default:
                throw new IllegalStateException("Unknown database type: " + databaseType);
        }
    }
}
