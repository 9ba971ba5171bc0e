/*
 * Builds column, function and literal nodes for the parser, so callers can change how each one
 * renders or checks types.
 */
package com.garnolor.xrdm.sql.parser;

import org.antlr.runtime.tree.Tree;

public interface IRdmNodeFactory {

    IRdmSqlNode createColumnNode(String name, IRdmSqlNode parent, IRdmParseErrorReporter reporter, Tree tree);

    IRdmSqlNode createFunctionNode(String name, Tree tree);

    IRdmSqlNode createLiteralNode(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter);
}
