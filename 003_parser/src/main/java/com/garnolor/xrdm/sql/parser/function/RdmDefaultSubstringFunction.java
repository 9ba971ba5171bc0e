package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.xrdm.sql.parser.IRdmParserValueParser;
import com.garnolor.xrdm.sql.parser.IRdmSqlNode;
import com.garnolor.xrdm.sql.parser.RdmDefaultLiteralNode;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmParserValue;
import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;
import com.garnolor.xrdm.sql.parser.RdmSqlInput;

import java.util.List;

/**
 * substring(), to be converted to a rdm-defined SQL expression.
 * 
 * Rdm expects the character position of substring to be 0-based, the database SQL dialect expects it 1-based.
 * 
 * Consequently, the literal values for the 'beginIndex' and 'length' arguments are parsed and passed on as values,
 * 'beginIndex' shifted by one.
 */
class RdmDefaultSubstringFunction extends RdmAbstractFunctionNode.FunctionDeclaration {

    /**
     * Instantiates a new rdm default substring function.
     * 
     * @param returnType the return type
     * @param name the name
     * @param types the types
     */
    RdmDefaultSubstringFunction(RdmExprType returnType, String name, RdmExprType... types) {
        super(returnType, name, types);
    }

    /**
     * Parses constant value of the given parameter.
     * 
     * @param node the node that represents the parameter (a code literal)
     * @param paramName the parameter name (for reporting)
     * @param minValue the minimal enforced value of the parameter
     * @return the int value of the parameter
     * @throws IllegalArgumentException on error
     */
    private static int parseValue(IRdmSqlNode node, String paramName, int minValue) {
        // This cast assumes a literal node; analyze checks that before calling.
        String text = ((RdmDefaultLiteralNode) node).text;
        try {
            // Only plain decimal ints parse. Text such as "2.0", or a value outside the int range,
            // raises NumberFormatException and is reported as an IllegalArgumentException.
            int value = Integer.parseInt(text);
            if (value < minValue) {
                throw new IllegalArgumentException("Invalid substring()  " + paramName + " '" + text + "'. Value must be "
                        + "greater or equal " + minValue);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid substring() " + paramName + " '" + text + "'. beginIndex and "
                    + "length must be integer numbers.");
        }
    }

    /**
     * Analyzes.
     * 
     * @param reporter the reporter
     * @param input the input
     * @param values the values
     * @param parent the parent
     * @param parser the parser
     * @param children the children
     */
    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser,
            List<IRdmSqlNode> children) {

        // beginIndex and length must be literals; the first argument may be any node. Anything
        // else gets one generic error at (0, 0).
        if (children.size() == 3 && children.get(1) instanceof RdmDefaultLiteralNode && children.get(2) instanceof RdmDefaultLiteralNode) {
            children.get(0).analyze(reporter, input, values, parent, parser);

            try {
                // beginIndex must be at least 0. For example, 0 becomes 1 in the values list.
                int beginIndex = parseValue(children.get(1), "beginIndex", 0);

                // convert 0-based Rdm character position to 1-based db SQL
                beginIndex++;
                values.add(new RdmParserValue(RdmExprType.INTEGER, beginIndex));

                // length must be at least 1. If length fails, the shifted beginIndex has already
                // been added to values.
                int length = parseValue(children.get(2), "length", 1);
                values.add(new RdmParserValue(RdmExprType.INTEGER, length));
            } catch (IllegalArgumentException e) {
                // No tree is available here, so the error is placed at (0, 0).
                reporter.reportError(new RdmSqlCompiler.RdmParserError(e.getLocalizedMessage(), 0, 0));
            }
        } else {
            reporter.reportError(new RdmSqlCompiler.RdmParserError("substring('string', beginIndex: integer, length: integer)"
                    + " received incompatible arguments", 0, 0));
        }

    }
}
