/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.resourcepool;

/**
 * A pool could not hand out a resource.
 */
public class PoolException extends Exception {
    public PoolException(String message) {
        super(message);
    }

    public PoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
