/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.server.messages;

/**
 * Receives error messages meant for the user.
 */
public interface ISimpleServerMessageReporter {
    void error(String message);
}
