/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util;

/**
 * Checks that throw an IllegalStateException with the given message when they fail.
 */
public final class AssertUtil {
    private AssertUtil() {
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertNotNull(Object o, String message) {
        assertTrue(o != null, message);
    }

    public static void assertNoNullInArray(Object[] items, String message) {
        for (Object item : items) {
            assertNotNull(item, message);
        }
    }
}
