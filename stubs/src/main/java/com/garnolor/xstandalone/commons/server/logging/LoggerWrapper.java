/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.server.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A java.util.logging logger named after the owner class and the category.
 */
public class LoggerWrapper {
    private final Logger logger;

    private LoggerWrapper(Logger logger) {
        this.logger = logger;
    }

    public static LoggerWrapper from(Class<?> owner, String category) {
        return new LoggerWrapper(Logger.getLogger(category + "." + owner.getName()));
    }

    public void debug(String message) {
        logger.fine(message);
    }

    /**
     * @param t the cause, may be null
     */
    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
