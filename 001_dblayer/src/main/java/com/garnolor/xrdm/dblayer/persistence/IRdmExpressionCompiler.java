/*
 * Turns an expression string into SQL using column aliases, with optional case correction.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmColumnAliasProvider;

public interface IRdmExpressionCompiler {

  /**
   * Returns the expression unchanged and ignores both the aliases and the case flag.
   */
  public static IRdmExpressionCompiler NO_COLUMN_COMPILER = new IRdmExpressionCompiler() {

    @Override
    public String compileExpression(String expr, IRdmColumnAliasProvider aliases, boolean caseCorrection) {
      return expr;
    }
  };

  public String compileExpression(String expr, IRdmColumnAliasProvider aliases, boolean caseCorrection);

}
