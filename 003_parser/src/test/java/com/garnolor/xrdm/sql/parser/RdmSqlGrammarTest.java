/*
 * Pins the generated parser's token numbers, which other classes read as constants, and checks
 * which names the SQL name validator accepts.
 */
package com.garnolor.xrdm.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RdmSqlGrammarTest {

    /**
     * RdmSqlCompiler, RdmDefaultLiteralNode and RdmDefaultRelOpNode read token types 4..43; they keep their numbers.
     */
    @Test
    void tokensHaveTheNumbersTheCompilerReads() {
        // Spot checks: EQ sits at 11 and TRUE at 43, the upper end of the range that is read.
        assertEquals(11, RdmSqlParser.EQ);
        assertEquals(43, RdmSqlParser.TRUE);
        // The forty names at indexes 4 to 43, in alphabetical order; the end index 44 of subList
        // is exclusive. The parser gets no token stream because only its token-name table is read.
        assertEquals(List.of("ADD_OP", "AND", "APOS", "BLANK", "CASE", "COMMA", "DIGIT", "EQ", "ESCAPE", "EXPONENT", "FALSE",
                "FLOAT", "FUNCTION", "GE", "GT", "ID_CHAR", "IN", "INTEGER", "IS", "IS_NOT_NULL", "IS_NULL", "LE", "LETTER", "LIKE",
                "LIKE_ESCAPE", "LINE_BREAK", "LIST", "LT", "MUL_OP", "NAME", "NE", "NOT", "NOT_LIKE", "NOT_LIKE_ESCAPE", "NULL",
                "OR", "QNAME", "QUESTION", "STRING", "TRUE"),
                Arrays.asList(new RdmSqlParser(null).getTokenNames()).subList(4, 44));
    }

    @Test
    void nameValidatorAcceptsOnlyAPlainName() {
        RdmSqlNameValidator validator = new RdmSqlNameValidator();
        // Letters, digits, underscore and # pass, while a space or a hyphen fails the name.
        assertTrue(validator.validateName("Order_no#2"));
        assertFalse(validator.validateName("order no"));
        assertFalse(validator.validateName("order-no"));
    }
}
