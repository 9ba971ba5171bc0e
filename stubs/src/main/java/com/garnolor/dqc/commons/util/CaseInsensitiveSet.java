/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util;

import java.util.TreeSet;

/**
 * A set of strings that ignores their case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {
    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
