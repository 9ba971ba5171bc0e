/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Writes the messages and the causes' stack traces to System.out.
 */
public class StdOutLogger implements ILogger {
    @Override
    public void fatal(String message, Throwable t) {
        log("FATAL", message, t);
    }

    @Override
    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    private void log(String level, String message, Throwable t) {
        System.out.println(level + ": " + message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
