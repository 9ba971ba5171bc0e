/*
 * Turns raw text and an expected expression type into a parser value.
 */
package com.garnolor.xrdm.sql.parser;

public interface IRdmParserValueParser {
    RdmParserValue parse(String val, RdmExprType type);

}
