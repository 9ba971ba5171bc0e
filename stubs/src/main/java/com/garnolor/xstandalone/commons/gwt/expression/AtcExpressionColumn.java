/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.gwt.expression;

/**
 * A column an expression may refer to. The compiler only hands it on as the column's name object.
 *
 * @param <DT> the column's data type
 * @param <CT> the column's kind
 * @param <VALUE> the type of the column's values
 */
public class AtcExpressionColumn<DT, CT, VALUE> {
}
