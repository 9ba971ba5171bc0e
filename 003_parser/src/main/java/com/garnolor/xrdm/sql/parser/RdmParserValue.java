package com.garnolor.xrdm.sql.parser;

/**
 * A value bound to one "?" of the compiled SQL, with its expression type.
 */
public class RdmParserValue {

    private final RdmExprType type;
    private final Object value;

    public RdmParserValue(RdmExprType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public RdmExprType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

}
