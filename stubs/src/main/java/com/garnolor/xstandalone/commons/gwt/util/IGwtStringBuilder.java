/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.gwt.util;

/**
 * A builder of text.
 */
public interface IGwtStringBuilder {
    IGwtStringBuilder append(String s);
}
