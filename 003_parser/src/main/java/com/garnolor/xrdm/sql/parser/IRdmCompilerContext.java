/*
 * Converts a string to a Date using the given format.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.Date;

public interface IRdmCompilerContext {
    Date toDate(String value, String format);
}
