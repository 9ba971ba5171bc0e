/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.sql;

/**
 * Progress of a task in steps, with named sub tasks.
 */
public interface IRdmProgressMonitor {
    IRdmProgressMonitor createSubProgress(String name);

    /**
     * @param totalSteps the number of steps, 0 when unknown
     */
    void start(long totalSteps);

    void inc();

    void done();
}
