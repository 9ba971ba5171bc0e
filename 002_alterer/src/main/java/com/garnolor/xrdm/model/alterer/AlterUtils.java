package com.garnolor.xrdm.model.alterer;

import java.util.Objects;

/**
 * Null-safe comparisons used when pairing entities and columns of two model versions.
 */
public final class AlterUtils {
    private AlterUtils() {
    }

    /**
     * Compares two names ignoring case, as {@link ColumnAlteringInfo#hasNameAlter()} does.
     * 
     * @return true when both are null or both name the same thing
     */
    public static boolean compareNames(String name1, String name2) {
        return name1 == null ? name2 == null : name1.equalsIgnoreCase(name2);
    }

    /**
     * Compares two sizes; null stands for "infinite or no such concept", so it equals only null.
     * 
     * @return true when both are equal or both null
     */
    public static boolean compareIntegers(Integer i1, Integer i2) {
        return Objects.equals(i1, i2);
    }
}
