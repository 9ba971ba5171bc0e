/*
 * Column reference node. Analysis resolves the name against the input's columns, or else against
 * its argument placeholders. Rendering always emits the placeholder, and getTypes reports the
 * column's type, widened for numbers and reference lists.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmDefaultColumnNode extends RdmAbstractSqlNode implements IRdmSqlNode {

    private final String name;
    private final Tree tree;

    public RdmDefaultColumnNode(String name, IRdmSqlNode parent, IRdmParseErrorReporter reporter, Tree tree) {
        super();
        this.name = name;
        this.tree = tree;
    }

    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent,
                        IRdmParserValueParser parser) {
        // A resolved column adds its type and name to values; a name that is only an argument
        // placeholder adds nothing and is not an error.
        final RdmParserColumn c = input.getName(name);
        if (c == null) {
            if (input.getArgumentPlaceholder(name) == null) {
                // Only a name that is neither a column nor an argument placeholder is reported.
                reporter.reportError(CompilerMessageHelper.createParseError("Column '" + name + "' does not exist.", tree));
            }
        } else {
            values.add(new RdmParserValue(c.getType(), c.getName()));
        }
    }

    @Override
    public void toString(StringBuilder b) {
        b.append(PLACEHOLDER);
    }

    @Override
    public Collection<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        final RdmParserColumn column = input.getName(name);
        if (column == null) {
            Collection<RdmExprType> argumentPlaceholderTypes = input.getArgumentPlaceholder(name);
            if(argumentPlaceholderTypes != null) {
                return argumentPlaceholderTypes;
            }

            // An unknown name has no types, so any comparison involving it fails the type check.
            return Collections.emptyList();
        }

        switch (column.getType()) {
            case STRING:
            case DATETIME:
            case BOOLEAN:
                return Collections.singletonList(column.getType());

            case MNREFERENCES:
                // Reference-list columns also count as strings, so they can be compared with
                // string operands.
                return Arrays.asList(RdmExprType.MNREFERENCES, RdmExprType.STRING);

            case FLOAT:
            case LONG_INTEGER:
            case BIG_INTEGER:
            case INTEGER:
                // Every numeric column gets the whole number type list, so numeric columns of
                // different widths stay compatible.
                return RdmExprType.numberList();

            default:
                // Types not handled above get no types and cannot match anything.
                return Collections.emptyList();
        }
    }

}
