/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.gwt.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Joins items into a builder with a separator between them.
 */
public final class GwtIterableUtils {
    private GwtIterableUtils() {
    }

    /**
     * Writes one item into a builder.
     */
    public interface IRdmItemAppender<T, B> {
        void append(B builder, T item);
    }

    /**
     * Writes one item into a StringBuilder.
     */
    public interface IRdmItemToString<T> {
        void append(StringBuilder b, T item);
    }

    public static <T, B extends IGwtStringBuilder> void appendJoinArray(B b, T[] items, String sep, IRdmItemAppender<T, B> appender) {
        appendJoinCollection(b, Arrays.asList(items), sep, appender);
    }

    /**
     * Appends each item, with sep between two items; a null sep means no separator.
     */
    public static <T, B extends IGwtStringBuilder> void appendJoinCollection(B b, Collection<? extends T> items, String sep,
            IRdmItemAppender<T, B> appender) {
        boolean first = true;
        for (T item : items) {
            if (!first && sep != null) {
                b.append(sep);
            }
            first = false;
            appender.append(b, item);
        }
    }

    public static <T> void appendJoinArray(StringBuilder b, T[] items, String sep, IRdmItemToString<T> appender) {
        appendJoinCollection(b, Arrays.asList(items), sep, appender);
    }

    public static <T> void appendJoinCollection(StringBuilder b, Collection<? extends T> items, String sep, IRdmItemToString<T> appender) {
        boolean first = true;
        for (T item : items) {
            if (!first && sep != null) {
                b.append(sep);
            }
            first = false;
            appender.append(b, item);
        }
    }

    /**
     * @return true if an element equals the item; a null array holds nothing
     */
    public static <T> boolean contains(T[] items, T item, Class<T> type) {
        return items != null && Arrays.stream(items).anyMatch(i -> Objects.equals(i, item));
    }
}
