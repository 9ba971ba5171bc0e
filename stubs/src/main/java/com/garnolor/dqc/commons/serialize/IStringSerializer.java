/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.serialize;

/**
 * Turns values into text and back.
 */
public interface IStringSerializer {
    String serialize(Object value);

    Object deserialize(String text);
}
