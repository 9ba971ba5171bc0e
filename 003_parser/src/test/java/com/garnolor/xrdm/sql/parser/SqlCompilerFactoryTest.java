/*
 * Runs the front-end SQL compiler on sample expressions over two columns, name as STRING and price
 * as FLOAT. On success it checks the native SQL with ? placeholders and the values bound in order.
 * On failure it checks the messages, with their positions, and that no SQL is produced.
 */
package com.garnolor.xrdm.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.xrdm.sql.parser.impl.RdmExprValueParser;
import com.garnolor.xrdm.sql.parser.impl.SqlCompilerFactory;
import com.garnolor.xstandalone.commons.gwt.expression.AtcExpressionColumn;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionCompiler;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Front-end compile: SQL with placeholders, the values in their order, and the messages.
 */
class SqlCompilerFactoryTest {

    /**
     * The expected value lists contain these objects themselves, because each column reference
     * binds its column object to a placeholder.
     */
    private final AtcExpressionColumn<Object, Object, Object> name = new AtcExpressionColumn<>();
    private final AtcExpressionColumn<Object, Object, Object> price = new AtcExpressionColumn<>();

    private IAtcExpressionCompiler.IResult<RdmExprType> compile(String code) {
        IAtcExpressionCompiler<Object, RdmExprType, Object, Object> compiler =
                new SqlCompilerFactory<Object, Object, Object>((value, format) -> null).createSqlCompiler();
        IAtcExpressionCompiler.IInput<Object, RdmExprType, Object, Object> input = compiler.createInput(code);
        input.addColumn(name, "name", RdmExprType.STRING);
        input.addColumn(price, "price", RdmExprType.FLOAT);
        return compiler.compile(input, RdmExprValueParser.get());
    }

    private void assertCompiles(String code, String sql, Object... values) {
        IAtcExpressionCompiler.IResult<RdmExprType> result = compile(code);
        // Success requires an empty message list before the SQL and values are compared.
        assertEquals("[]", result.getMessages().toString());
        assertEquals(sql, result.getNativeSql());
        // Integer literals arrive as BigInteger and decimal literals as BigDecimal, in the order
        // their ? appears.
        assertEquals(List.of(values), result.getValues().stream().map(IAtcExpressionParser.AtcParserValue::getValue).toList());
    }

    /**
     * Ten placeholders match ten values; AND binds tighter than or, so both ors nest to the left
     * around the AND.
     */
    @Test
    void compilesToSqlWithPlaceholdersAndValues() {
        // a / (b * c) keeps its parentheses.
        assertCompiles("upper(name) like 'A%' AND price / (price * 2) > 0.5 or price in (1, 2.5) or name is null",
                " ( ( ( (upper(?)  like ?)  AND  ((?/(?*?)) > ?) )  or ? in  (?,?) )  or  (? is null) ) ",
                name, "A%", price, price, BigInteger.valueOf(2), new BigDecimal("0.5"), price, BigInteger.ONE, new BigDecimal("2.5"), name);
    }

    /**
     * The outer not wraps the whole not like, -price becomes (-?), and the quoted "name" binds the
     * same column object as name; six placeholders match six values.
     */
    @Test
    void compilesNegationsEscapeCaseAndQuotedNames() {
        // The escape literal is written inline and binds no value.
        assertCompiles("not name not like 'a!%' escape '!' and case when \"name\" is not null then -price else 1.5 end not in (1)",
                " ( (not  (? not like ? escape '!' ) )  and  (not case when  (? is not null)  then (-?) else ? end  in  (?) ) ) ",
                name, "a!%", name, price, new BigDecimal("1.5"), BigInteger.ONE);
    }

    /**
     * Messages print as offset,length:text; for example, in "name = 1" the '=' sits at offset 5
     * with length 1 and compares a STRING with a number, while the unterminated string yields two
     * syntax errors.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "name like       | [9,1:Syntax error]",
            "name = 'x       | [0,0:Syntax error, 9,1:Syntax error]",
            "nam = 'x'       | [0,3:Column 'nam' does not exist.]",
            "name = 1        | [5,1:Incompatible types.]",
            "nvl(name) = 'x' | [0,3:Unknown function: 'nvl']",
    })
    void reportsMessagesAndNoSql(String code, String messages) {
        IAtcExpressionCompiler.IResult<RdmExprType> result = compile(code);
        assertEquals(messages, result.getMessages().toString());
        // Whenever there are messages, no native SQL is returned.
        assertNull(result.getNativeSql());
    }
}
