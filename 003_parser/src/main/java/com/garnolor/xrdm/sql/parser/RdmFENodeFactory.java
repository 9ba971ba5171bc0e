/*
 * Node factory that builds default column and literal nodes. It also builds function nodes whose
 * to_date function turns a string and a format string into a DATETIME, delegating the conversion
 * to the compiler context given at construction.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.function.RdmFEFunctionNode;
import com.garnolor.xrdm.sql.parser.function.RdmToDateFunction;

import java.util.Date;

import org.antlr.runtime.tree.Tree;

public class RdmFENodeFactory implements IRdmNodeFactory {

	private final IRdmCompilerContext ctx;

	public RdmFENodeFactory(IRdmCompilerContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public IRdmSqlNode createColumnNode(String name, IRdmSqlNode parent, IRdmParseErrorReporter reporter, Tree tree) {
		return new RdmDefaultColumnNode(name, parent, reporter, tree);
	}

	@Override
	public IRdmSqlNode createFunctionNode(String name, final Tree tree) {
		return new RdmFEFunctionNode(name, tree) {
			{
				// This initializer runs after the superclass constructor, and computeIfAbsent
				// keeps any to_date entry already present, so this registration only fills a gap.
				functions.computeIfAbsent("to_date",
						(name) -> new RdmToDateFunction(
								RdmExprType.DATETIME, "to_date",
								RdmExprType.STRING, RdmExprType.STRING){
							@Override
							protected Date toDate(String inDate, String inFormat) {
								return RdmFENodeFactory.this.ctx.toDate(inDate, inFormat);
							}
						});
			}
		};
	}

	@Override
	public IRdmSqlNode createLiteralNode(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter) {
		return new RdmDefaultLiteralNode(tree, parent, reporter);
	}

}
