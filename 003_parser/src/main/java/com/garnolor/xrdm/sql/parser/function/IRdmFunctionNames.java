package com.garnolor.xrdm.sql.parser.function;

/**
 * Names of database functions used here.
 */
public interface IRdmFunctionNames {
    /**
     * These are keys of the functions map. Lookup is an exact, case-sensitive HashMap match
     * against the node name.
     */
    String NOW = "now";
    String TO_DATE = "to_date";

    /**
     * substring function.
     */
    String SUBSTRING = "substring";

    String UPPER = "upper";
    String LOWER = "lower";

    String LENGTH = "length";
    String CONCAT = "concat";
}
