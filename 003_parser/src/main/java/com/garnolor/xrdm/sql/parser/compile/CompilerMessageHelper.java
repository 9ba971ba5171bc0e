package com.garnolor.xrdm.sql.parser.compile;

import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.UnwantedTokenException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * A helper class for creation of some particular compiler messages from generic ones.
 */
public class CompilerMessageHelper {

    /**
     * Creates the parse error.
     * 
     * @param e the e
     * @param tokenNames the token names
     * @return the rdm parser error
     */
    public static RdmSqlCompiler.RdmParserError createParseError(RecognitionException e, String[] tokenNames) {
        // A char stream means a lexer error, which has no token names, so the offending type is
        // named as a character instead.
        if (e.input instanceof CharStream) {
            tokenNames = null;
        }
        tokenName(e.token, e.getUnexpectedType(), tokenNames);
        // Every branch builds the same generic "Syntax error"; the exception subtype changes
        // neither the text nor the span.
        if (e instanceof MissingTokenException) {
            return CompilerMessageHelper.createMessage(e);
        } else if (e instanceof UnwantedTokenException) {
            return CompilerMessageHelper.createMessage(e);
        } else if (e instanceof MismatchedTokenException) {
            return CompilerMessageHelper.createMessage(e);
        } else if (e instanceof NoViableAltException) {
            return CompilerMessageHelper.createMessage(e);
        } else {
            return CompilerMessageHelper.createMessage(e);
        }
    }

    /**
     * The checks run in order: end of input first, then a character when there are no names, then
     * the token text, then a name lookup. Types outside the names array print as [n].
     */
    private static String tokenName(Token token, int tok, String[] names) {
        if (tok == CharStream.EOF) {
            return "<END>";
        }
        if (names == null) {
            return "'" + (char) tok + "'";
        }
        if (token != null) {
            return "'" + token.getText() + "'";
        }
        if (tok < 0 || tok >= names.length) {
            return "[" + tok + "]";
        }
        return names[tok];
    }

    /**
     * Creates the message.
     * 
     * @param e the e
     * @return the rdm parser error
     */
    private static RdmSqlCompiler.RdmParserError createMessage(RecognitionException e) {
        // The span is a start offset plus a length. For example, a token from index 3 to 7 gives
        // (3, 5). Tokens that are not CommonToken give (0, 0).
        if (e.token instanceof CommonToken) {
            CommonToken ct = (CommonToken) e.token;
            return new RdmSqlCompiler.RdmParserError("Syntax error", ct.getStartIndex(), ct.getStopIndex() + 1 - ct.getStartIndex());
        }
        return new RdmSqlCompiler.RdmParserError("Syntax error", 0, 0);
    }

    /**
     * Creates the parse error.
     * 
     * @param error the error
     * @param tree the tree
     * @return the rdm parser error
     */
    public static RdmSqlCompiler.RdmParserError createParseError(final String error, final Tree tree) {
        // This uses the same start and length rule as createMessage, taken from the tree's token.
        // Any other tree or token kind falls back to (0, 0).
        if (tree instanceof CommonTree) {
            Token token = ((CommonTree) tree).getToken();
            if (token instanceof CommonToken) {
                CommonToken ct = (CommonToken) token;
                return new RdmSqlCompiler.RdmParserError(error, ct.getStartIndex(), ct.getStopIndex() + 1 - ct.getStartIndex());
            }
        }
        return new RdmSqlCompiler.RdmParserError(error, 0, 0);
    }
}
