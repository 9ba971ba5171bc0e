/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.progress;

/**
 * A monitor of a task of a given number of steps, which can be canceled.
 */
public class ProgressMonitor implements IProgressMonitor {
    private volatile boolean canceled;

    /**
     * @param totalSteps the task's steps; only cancellation is tracked here
     */
    public ProgressMonitor(int totalSteps) {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
