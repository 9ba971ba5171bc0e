/*
 * Keeps a pool of temporary tables that share one column layout and are lent out for the length of
 * a transaction. TableCreator makes each table on demand, naming it from the prefix plus a running
 * number, and drops it when the pool discards it. getTable takes a table, empties it with a delete
 * and ties its release to the transaction through a registered disposable. TableHandle then counts
 * and reads the table and looks up its columns until it is disposed, at which point its listeners
 * are told and the pool handle is released. dispose waits until the pool's running size reaches
 * zero before stopping the pool.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.resourcepool.IResourceCreator;
import com.garnolor.dqc.commons.resourcepool.IResourceHandle;
import com.garnolor.dqc.commons.resourcepool.PoolException;
import com.garnolor.dqc.commons.resourcepool.ResourcesPool;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xstandalone.commons.server.logging.LoggerWrapper;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RdmIdsAuxiliaryTablesPool {
    /**
     * Largest number of tables the pool is configured to hold.
     */
    private static final int MAX_POOL_SIZE = 1000;
    private final ResourcesPool<PhysicalTable> pool;
    private final LoggerWrapper logger = LoggerWrapper.from(RdmIdsAuxiliaryTablesPool.class, "mdm-sql");

    /**
     * Single-column form: the id column is both the only column and the only key column.
     */
    protected RdmIdsAuxiliaryTablesPool(String prefix, IRdmPersistenceLayer persistanceLayer, ILogger logger, IRdmTableNaturalColumn idColumn,
            IRdmAfterTableCreateSqlRunner afterRunner) {
        this(prefix, persistanceLayer, logger, Collections.singletonList(idColumn), Collections.singletonList(idColumn), afterRunner);
    }
    
    protected RdmIdsAuxiliaryTablesPool(String prefix, IRdmPersistenceLayer persistenceLayer, ILogger logger, List<IRdmTableNaturalColumn> columns,
            List<IRdmTableNaturalColumn> pkColumns, IRdmAfterTableCreateSqlRunner afterRunner) {
        // The pool logs through the ILogger argument, while TableCreator gets the LoggerWrapper
        // field; that field is already set here because field initializers run before this
        // constructor body.
        pool = new ResourcesPool<>(new TableCreator(prefix, persistenceLayer, columns, pkColumns, this.logger, afterRunner), logger);
        pool.setMaxSize(MAX_POOL_SIZE);
        pool.setMinSize(0);
        pool.setMaxAge(0);
        // The pool is started inside the constructor, so a start failure comes out of new as an
        // RdmSqlException.
        try {
            pool.start();
        } catch (PoolException e) {
            throw new RdmSqlException(e);
        }
    }

    private static class TableHandle implements IRdmTableHandle {

        private final IResourceHandle<PhysicalTable> resource;
        private final IRdmTransaction tran;

        TableHandle(IResourceHandle<PhysicalTable> resource, IRdmTransaction tran) {
            this.resource = resource;
            this.tran = tran;
        }

        private final ListenerCollection<IRdmTransaction.IRdmDisposedListener> listeners = new ListenerCollection<>(
                IRdmTransaction.IRdmDisposedListener.class);
        /**
         * Makes dispose idempotent: once set, later calls return at once, whether they come from
         * the caller or from the transaction.
         */
        private boolean disposed = false;

        public void dispose() {
            if (disposed) {
                return;
            }
            // Listeners are told while the pooled table is still held, before the handle is
            // released.
            listeners.getProxy().disposed();
            resource.dispose();
            disposed = true;
        }

        @Override
        public long getCount() {
            IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
            // A freshly generated column with prefix c serves both as the count alias and as the
            // key for reading the single result row.
            IRdmTableNaturalColumn countColumn = b.generateNonExistingColumns("c", RdmColumnType.LONG_INTEGER)[0];
            IRdmSelect cSel
                    = tran.createSelect(b.append("select count(*) as ").append(countColumn).append(" from ").append(resource.getResource().getPhysicalTable()),
                            new IRdmTableNaturalColumn[]{countColumn}, null);
            return cSel.select().get(0).getLong(countColumn);
        }

        @Override
        public IRdmSelect.IRdmResultSet openResultSet() {
            // Selects every registered column of the table, in the table's own order, through
            // selectBig.
            return tran.createSelect(tran.createSqlBuilder().append("select * from ").append(resource.getResource().getPhysicalTable()),
                    resource.getResource().getPhysicalTable().getColumns(), null).selectBig();
        }

        @Override
        public IRdmTableNaturalColumn getColumn(String name) {
            return resource.getResource().getPhysicalTable().getColumn(name);
        }

        @Override
        public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
            return resource.getResource().getPhysicalTable();
        }

        public void register(IRdmTransaction.IRdmDisposedListener listener) {
            listeners.addListener(listener);
        }
    }

    public IRdmTableHandle getTable(IRdmTransaction tran) {
        try {
            IResourceHandle<PhysicalTable> resource = pool.getResource();
            try {
                // A pooled table can still hold rows from an earlier borrower, since nothing
                // deletes them on release, so it is emptied inside the caller's transaction before
                // being handed out.
                tran.createExecute(tran.createSqlBuilder().append("delete from ").append(resource.getResource().getPhysicalTable())).execute();
                TableHandle tableHandle = new TableHandle(resource, tran);
                // The transaction drives release: disposing this registration disposes the handle,
                // and listeners registered through it are passed on to the handle.
                tran.registerDisposable(new IRdmTransaction.IRdmDisposable() {

                    @Override
                    public void register(IRdmTransaction.IRdmDisposedListener listener) {
                        tableHandle.register(listener);
                    }

                    @Override
                    public void dispose() {
                        tableHandle.dispose();
                    }
                });
                return tableHandle;
            } catch (Throwable t) {
                resource.dispose();
                throw new RdmSqlException(t);
            }
        } catch (PoolException e) {
            throw new RdmSqlException(e);
        }
    }

    private static class TableCreator implements IResourceCreator<PhysicalTable> {

        private final String prefix;
        /**
         * Incremented on every creation, so with prefix tmp_ids the tables are named tmp_ids0,
         * then tmp_ids1, and so on.
         */
        private int sequence = 0;
        private final IRdmPersistenceLayer persistanceLayer;
        private final List<IRdmTableNaturalColumn> columns = new ArrayList<>();
        private final List<IRdmTableNaturalColumn> pkColumns;
        private final LoggerWrapper logger;
        private final IRdmAfterTableCreateSqlRunner afterRunner;

        TableCreator(String prefix, IRdmPersistenceLayer persistanceLayer, List<IRdmTableNaturalColumn> columns,
                List<IRdmTableNaturalColumn> pkColumns, LoggerWrapper logger, IRdmAfterTableCreateSqlRunner afterRunner) {
            this.prefix = prefix;
            this.persistanceLayer = persistanceLayer;
            this.pkColumns = pkColumns;
            // Columns are copied into this creator's own list, while pkColumns keeps a reference
            // to the caller's list.
            this.columns.addAll(columns);
            this.logger = logger;
            this.afterRunner = afterRunner;
        }

        @Override
        public PhysicalTable createResource() throws Exception {
            String tableName = prefix + sequence++;
            PhysicalTable physicalTable = new PhysicalTable(persistanceLayer, tableName, columns, pkColumns);
            // ensureTmpTable receives the table described just above together with the
            // after-create runner.
            persistanceLayer.ensureTmpTable(physicalTable.getPhysicalTable(), afterRunner);
            return physicalTable;
        }

        @Override
        public void disposeResource(PhysicalTable resource) {
            try {
                // A SQLException from the drop is logged rather than thrown back to the pool.
                persistanceLayer.dropTable(resource.getPhysicalTable());
            } catch (SQLException e) {
                logger.error("Problem disposing resource", e);
            }
        }

        @Override
        public boolean isUsable(PhysicalTable resource) {
            // No check is made; every table is reported as usable.
            return true;
        }
    }

    private static class PhysicalTable extends RdmPhysicalTable {
        PhysicalTable(IRdmPersistenceLayer persistenceLayer, String name, List<IRdmTableNaturalColumn> columns, List<IRdmTableNaturalColumn> pkColumns) {
            super(persistenceLayer, name);
            for (IRdmTableNaturalColumn c : columns) {
                // A column found in pkColumns by equals gets true for both flags of
                // registerColumn, and any other column gets false for both.
                boolean isPk = pkColumns.contains(c);
                getPhysicalTable().registerColumn(c.getName(), c.getType(), c.getDbSizeType(), isPk, isPk);
            }
        }
    }

    public void dispose() {
        if (pool != null) {
            // Polls once a second until the running size is zero, then stops the pool; an
            // interrupt prints its stack trace and polling goes on.
            while (pool.getRunningSize() > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            pool.stop();
        }
    }

    /**
     * What callers of getTable see of the borrowed table.
     */
    public interface IRdmTableHandle {

        long getCount();

        IRdmSelect.IRdmResultSet openResultSet();

        IRdmTableNaturalColumn getColumn(String name);

        IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable();
    }
}
