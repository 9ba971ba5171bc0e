/*
 * Replacement for the maker's library type of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.gwt.expression;

import java.util.Collection;
import java.util.List;

/**
 * Compiles an expression over named columns into native SQL with bound values.
 *
 * @param <DT> the columns' data type
 * @param <ET> the expression type
 * @param <CT> the columns' kind
 * @param <VALUE> the type of the columns' values
 */
public interface IAtcExpressionCompiler<DT, ET, CT, VALUE> {

    IInput<DT, ET, CT, VALUE> createInput(String code);

    IResult<ET> compile(IInput<DT, ET, CT, VALUE> input, IAtcParserValueParser<ET> valueParser);

    /**
     * The expression's code and the columns it may use, each under a label.
     */
    interface IInput<DT, ET, CT, VALUE> {
        void addColumn(AtcExpressionColumn<DT, CT, VALUE> column, String label, ET type);
    }

    /**
     * The native SQL, null when there are messages, and the values bound to its placeholders in order.
     */
    interface IResult<ET> {
        Collection<IAtcExpressionParser.AtcParserError> getMessages();

        String getNativeSql();

        List<IAtcExpressionParser.AtcParserValue<ET>> getValues();
    }

    /**
     * Turns a literal's text into a value of the given type.
     */
    interface IAtcParserValueParser<ET> {
        IAtcExpressionParser.AtcParserValue<ET> parse(String text, ET valueType);
    }
}
