/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util.reflect;

/**
 * Carries a checked exception through code that allows only unchecked ones.
 */
public class WrappingRuntimeException extends RuntimeException {
    public WrappingRuntimeException(Throwable cause) {
        super(cause);
    }
}
