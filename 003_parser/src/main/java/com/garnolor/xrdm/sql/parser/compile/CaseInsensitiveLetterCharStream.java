package com.garnolor.xrdm.sql.parser.compile;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;

/**
 * A case-insensitive {@link  CharStream} implementation.
 */
public class CaseInsensitiveLetterCharStream extends ANTLRStringStream {

    private static final char NALETTER = '\u0001';

    /**
     * Instantiates a new case insensitive letter char stream.
     *
     * @param input the input
     */
    public CaseInsensitiveLetterCharStream(String input) {
        super(input);
    }

    @Override
    public int LA(int i) {
        int c = super.LA(i);
        if (c == CharStream.EOF) {
            return c;
        }
        if ((c >= 'A') && (c <= 'Z')) {
            c = Character.toLowerCase((char) c);
        }
        if ((c >= 'a') && (c <= 'z')) {
            return c;
        }
        if (Character.isLetter((char) c)) {
            return NALETTER;
        }
        return c;
    }
}
