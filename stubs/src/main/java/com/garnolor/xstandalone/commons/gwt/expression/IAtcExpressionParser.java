/*
 * Replacement for the maker's library type of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.gwt.expression;

/**
 * Holds the value and message types of expression compiling.
 */
public interface IAtcExpressionParser {

    /**
     * A typed value.
     */
    class AtcParserValue<ET> {
        private final ET type;
        private final Object value;

        public AtcParserValue(ET type, Object value) {
            this.type = type;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * A message on a span of the expression: its start and length.
     */
    class AtcParserError {
        private final String message;
        private final int start;
        private final int length;

        public AtcParserError(String message, int start, int length) {
            this.message = message;
            this.start = start;
            this.length = length;
        }

        /**
         * The form is start,length:message, e.g. "0,3:Syntax error".
         */
        @Override
        public String toString() {
            return start + "," + length + ":" + message;
        }
    }
}
