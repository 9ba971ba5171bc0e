/*
 * Contract for parsed SQL expression tree nodes: analyze checks the tree and collects values,
 * getTypes works out the possible result types, and toString renders SQL text, with PLACEHOLDER
 * standing for a bound value.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Collection;
import java.util.List;

public interface IRdmSqlNode {
    String PLACEHOLDER = "?";

    void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input,
                 List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser);

    void toString(StringBuilder b);

    void addChild(IRdmSqlNode child);

    Collection<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter);

    IRdmSqlNode getFirstChild();
}
