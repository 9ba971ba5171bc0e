/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.sql;

/**
 * A monitor that reports nowhere.
 */
public class RdmNullMonitoring implements IRdmProgressMonitor {
    @Override
    public IRdmProgressMonitor createSubProgress(String name) {
        return this;
    }

    @Override
    public void start(long totalSteps) {
    }

    @Override
    public void inc() {
    }

    @Override
    public void done() {
    }
}
