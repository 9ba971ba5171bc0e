/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.logging.loggers;

/**
 * A logger of messages with their causes.
 */
public interface ILogger {
    void fatal(String message, Throwable t);

    void info(String message, Throwable t);
}
