/*
 * Carries the shared state of one alteration run: a progress monitor sized to the step count, the
 * message reporter, the table creator and a fatal-error flag. Callers check hasFatals and
 * isCanceled after each step, then stop and roll back.
 */
package com.garnolor.xrdm.model.alterer;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of DB alter execution operations
 */
public class AlteringContext<T> {
    private final ProgressMonitor masterMonitor;
    private final Map<String, IProgressMonitor> subMonitors = new HashMap<String, IProgressMonitor>();
    private final IAlterationMessagesReporter reporter;
    /**
     * Set only by error and never cleared, so a single error marks the whole run as fatal.
     */
    private boolean hasFatals = false;
    private final ITableCreator<T> tableCreator;

    public AlteringContext(int alterStepsCount, IAlterationMessagesReporter reporter, ITableCreator<T> tableCreator) {
        this.tableCreator = tableCreator;
        masterMonitor = new ProgressMonitor(alterStepsCount);
        this.reporter = reporter;
    }

    public void error(String entityName, String detailName, String problem, Throwable t) {
        // Every error counts as fatal, whether or not a throwable is passed.
        hasFatals = true;
        reporter.error(entityName, detailName, problem, t);
    }

    public void info(String entityName, String columnName, String problem) {
        reporter.info(entityName, columnName, problem);
    }

    /**
     * Cancellation lives in the master monitor, so cancel and isCanceled always agree.
     */
    public boolean isCanceled() {
        return masterMonitor.isCanceled();
    }

    public void cancel() {
        masterMonitor.cancel();
    }

    public boolean hasFatals() {
        return hasFatals;
    }

    public ITableCreator<T> getTableCreator() {
        return tableCreator;
    }
}
