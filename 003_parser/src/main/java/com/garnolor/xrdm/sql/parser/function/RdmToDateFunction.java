/*
 * Folds a to_date call with two literal arguments into a DATETIME parameter while the query is
 * compiled. analyze strips the quotes from both literals, normalizes the format and passes both to
 * the subclass's toDate. The resulting Date is appended to the output values, and toString writes
 * a ? placeholder where the call stood. Wrong arguments or text that toDate cannot parse are sent
 * to the reporter as errors, and in that case no value is added.
 */
package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.xrdm.sql.parser.IRdmParserValueParser;
import com.garnolor.xrdm.sql.parser.IRdmSqlNode;
import com.garnolor.xrdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmParserValue;
import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;
import com.garnolor.xrdm.sql.parser.RdmSqlInput;

import java.util.Date;
import java.util.List;

public abstract class RdmToDateFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

    public RdmToDateFunction(RdmExprType returnType, String name, RdmExprType... params) {
        super(returnType, name, params);
    }

    /**
     * The cast is unchecked, so callers must pass an RdmDefaultLiteralNode. Every apostrophe is
     * removed, not only the outer pair, so 'abc' becomes abc.
     */
    private static String unquote(IRdmSqlNode node) {
        String textWithApostrophes = ((RdmDefaultLiteralNode) node).text;
        return textWithApostrophes.replace("'", "");
    }

    /**
     * Only Y and D are lowercased, so 'YYYY-MM-DD' becomes yyyy-MM-dd while M and every other
     * letter keep their case.
     */
    private static String normalizeFormat(IRdmSqlNode node) {
        return unquote(node).replace('Y', 'y').replace('D', 'd');
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> output, IRdmSqlNode self, IRdmParserValueParser parser, List<IRdmSqlNode> params) {
        // Anything other than exactly two literal arguments is reported and adds no value.
        if (params.size() == 2 && params.get(0) instanceof RdmDefaultLiteralNode && params.get(1) instanceof RdmDefaultLiteralNode) {
            String inputDate = unquote(params.get(0));
            String inputFormat = normalizeFormat(params.get(1));
            try {
                Date date = toDate(inputDate, inputFormat);
                RdmParserValue sqlParameter = new RdmParserValue(RdmExprType.DATETIME, date);
                output.add(sqlParameter);
            } catch (IllegalArgumentException e) {
                // Positions 0,0 mean the message is not tied to a place in the input.
                reporter.reportError(new RdmSqlCompiler.RdmParserError("to_date() can't parse '" + inputDate + "' from format '" + inputFormat + '\'',0,0));
            }
        } else {
            reporter.reportError(new RdmSqlCompiler.RdmParserError("to_date('date', 'format') takes 2 string arguments",0,0));
        }
    }

    @Override
    public void toString(StringBuilder b, List<IRdmSqlNode> children) {
        b.append("?");
    }

    /**
     * Implementations signal unparseable input with IllegalArgumentException, the only exception
     * analyze catches.
     */
    protected abstract Date toDate(String dateStr, String format) throws IllegalArgumentException;
}
