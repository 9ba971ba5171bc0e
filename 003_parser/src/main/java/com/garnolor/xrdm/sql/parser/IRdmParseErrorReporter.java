/*
 * Receives parse failures: recognizer exceptions with token names, compiler errors, and a bare
 * internal-error signal.
 */
package com.garnolor.xrdm.sql.parser;

import org.antlr.runtime.RecognitionException;

public interface IRdmParseErrorReporter {

    void reportError(String[] tokenNames, RecognitionException ex);

    void internalError();

    void reportError(RdmSqlCompiler.RdmParserError e);
}
