/*
 * Replacement for the maker's library type of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.progress;

/**
 * A monitor of a task's progress.
 */
public interface IProgressMonitor {
    boolean isCanceled();

    void cancel();
}
