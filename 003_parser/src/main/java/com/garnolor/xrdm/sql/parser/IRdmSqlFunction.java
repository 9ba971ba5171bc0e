/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnolor.xrdm.sql.parser;

public class IRdmSqlFunction {
}
