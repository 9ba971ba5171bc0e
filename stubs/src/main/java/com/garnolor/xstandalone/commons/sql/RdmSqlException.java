/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.sql;

/**
 * Unchecked wrapper of database failures.
 */
public class RdmSqlException extends RuntimeException {
    public RdmSqlException(String message) {
        super(message);
    }

    public RdmSqlException(Throwable cause) {
        super(cause);
    }

    public RdmSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
