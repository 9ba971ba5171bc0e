package com.garnolor.xrdm.model.alterer;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.xrdm.model.alterer.setup.AltererSetup;
import com.garnolor.xrdm.model.alterer.setup.EntityAlterConfig;
import com.garnolor.xrdm.model.alterer.tasks.AlterEntityAlterTask;
import com.garnolor.xrdm.model.alterer.tasks.CreateEntityAlterTask;
import com.garnolor.xrdm.model.alterer.tasks.DeleteEntityAlterTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Alters an existing XRDM model to a new one. It might require some preparations before it can be used:
 * <ul>
 * <li>Column info - the comparing of different columns is done via {@link ITableColumn} interface. The column needs
 * to hold information about data type and optionally also about the size of dat type (if relevant)</li>
 * <li>Table info - the comparing of different tables is done via {@link PhysicalDbTableInfo}. Dump of table metadata
 * and structure into the structures should be done before alteration calculation </li>
 * <li>Table Creator - methods needed to create support environment - support tables for the new entities, data insert
 * to the support tables, alterations of existing tables</li>
 * </ul>
 *
 * @param <V> class holding entity model
 * @param <T> class holding physical DB column type
 */
public abstract class AbstractModelAlterer<V, T> {
    /**
     * Entity alteration prefix
     */
    private static final String ENTITY_ALTER_PFX = "t_t";
    /**
     * Used only as a constant here; getTableAlterPrefix returns ENTITY_ALTER_PFX, not this value.
     */
    private static final String COLUMN_ALTER_PREFIX = "t_c";

    private final AltererSetup<V, T> setup;
    private final List<IAlterModelTask<T>> alters = new ArrayList<IAlterModelTask<T>>();
    /**
     * calculateAlteration adds each entity hint it finds for a task; execute prints the hint list
     * only when it is non-empty.
     */
    private final Collection<AlterHintsModel.EntityHintModel> usedHints = new ArrayList<AlterHintsModel.EntityHintModel>();
    private boolean alterationsCalculated = false;
    private ITableCreator<T> tableCreator;

    /**
     * When setupTableStructureFromDb is set, every source table gets its handle resolved before
     * any alteration is calculated. An SQLException from getTable propagates out of the
     * constructor, and tables resolved before it keep their handles.
     */
    protected AbstractModelAlterer(AltererSetup<V, T> setup,
            ITableCreator<T> tableCreator, boolean setupTableStructureFromDb) throws SQLException {
        this.setup = setup;
        this.tableCreator = tableCreator;
        if (setupTableStructureFromDb) {
            for (EntityAlterConfig<T> se : setup.getSourceEntities()) {
                for (Map.Entry<String, List<PhysicalDbTableInfo<T>>> ts : se.getTables().entrySet()) {
                    for (PhysicalDbTableInfo<T> t : ts.getValue()) {
                        ITableCreator.ITableHandle tableHandle = tableCreator.getTable(t);
                        t.setTableHandle(tableHandle);
                    }
                }
            }
        }
    }

    /**
     * Get version of the source entities
     * 
     * @return version of the source entities
     */
    public V getSourceVersion() {
        return setup.getSourceVersion();
    }

    /**
     * Get version of the target entities
     * 
     * @return version of the target entities
     */
    public V getTargetVersion() {
        return setup.getTargetVersion();
    }

    /**
     * Calculate what alterations needs to be done to change current entities to the new ones
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void calculateAlteration() {
        AlterHintsModel hints = setup.getAlterHints();
        // Tasks are appended to alters, which is never cleared here, so each call adds another
        // full set of tasks.
        Synchronizer.SyncResult<EntityAlterConfig<T>, EntityAlterConfig<T>> res = synchronizeEntities(setup.getSourceEntities(),
                setup.getTargetEntities(), setup.getAlterHints());

        // For identical pairs the hint is looked up by source name. For matched pairs below it is
        // looked up by target name, because a hinted rename pairs entities whose names differ.
        for (Map.Entry<EntityAlterConfig<T>, EntityAlterConfig<T>> entry : res.getIdentical().entrySet()) {
            EntityAlterConfig<T> src = entry.getKey();
            EntityAlterConfig<T> tgt = entry.getValue();
            AlterHintsModel.EntityHintModel hint = null;
            if (hints != null) {
                hint = hints.getEntityHintForSource(entry.getKey().getName());
            }
            if (hint != null) {
                usedHints.add(hint);
            }
            // This local shadows the setup field; inside the loop it is the per-entity setup, not
            // the alterer's.
            EntityAlterationSetup<T> setup = new EntityAlterationSetup<T>(src.getName(), src.getTables(),
                    tgt.getName(), tgt.getTables(), hint);
            alters.add(new AlterEntityAlterTask(setup, tableCreator));
        }
        for (Map.Entry<EntityAlterConfig<T>, EntityAlterConfig<T>> entry : res.getMatched().entrySet()) {
            AlterHintsModel.EntityHintModel hint = null;
            if (hints != null) {
                hint = hints.getEntityHintForTarget(entry.getValue().getName());
            }
            if (hint != null) {
                usedHints.add(hint);
            }
            EntityAlterConfig<T> src = entry.getKey();
            EntityAlterConfig<T> tgt = entry.getValue();
            EntityAlterationSetup<T> setup = new EntityAlterationSetup<T>(src.getName(), src.getTables(),
                    tgt.getName(), tgt.getTables(), hint);
            alters.add(new AlterEntityAlterTask(setup, tableCreator));
        }
        // Entities only in the source model are deleted, and entities only in the target model are
        // created.
        for (EntityAlterConfig<T> v : res.getOnlyLeft()) {
            alters.add(new DeleteEntityAlterTask(v));
        }
        for (EntityAlterConfig<T> v : res.getOnlyRight()) {
            alters.add(new CreateEntityAlterTask(v));
        }
        this.alterationsCalculated = true;
    }

    /**
     * Get hints that were used to detect column renames
     * 
     * @return hints used to detect the column renames
     */
    public Collection<AlterHintsModel.EntityHintModel> getUsedHints() {
        return usedHints;
    }

    @SuppressWarnings("unchecked")
    private Synchronizer.SyncResult<EntityAlterConfig<T>, EntityAlterConfig<T>> synchronizeEntities(List<EntityAlterConfig<T>> current,
            List<EntityAlterConfig<T>> alter, final AlterHintsModel alterHints) {
        // Equal names alone do not make a pair identical: a hint for either side whose entity
        // names differ vetoes identity.
        Synchronizer.IIdentityMatcher<EntityAlterConfig<T>, EntityAlterConfig<T>> matcher = new Synchronizer.IIdentityMatcher<EntityAlterConfig<T>, EntityAlterConfig<T>>() {
            public boolean matches(EntityAlterConfig<T> left, EntityAlterConfig<T> right) {
                boolean namesEqual = AlterUtils.compareNames(left.getName(), right.getName());
                if (!namesEqual) {
                    return false;
                }
                if (alterHints != null) {
                    AlterHintsModel.EntityHintModel hint = alterHints.getEntityHintForTarget(right.getName());
                    if (hint != null && !hint.hasSameEntityNames()) {
                        return false;
                    }
                    hint = alterHints.getEntityHintForSource(left.getName());
                    if (hint != null && !hint.hasSameEntityNames()) {
                        return false;
                    }
                }
                return true;
            }
        };
        // A hinted entity is keyed by the hint id instead of its name, so both sides of one hint
        // share a key. For example, source "A" renamed to "B" under hint id "h1" gives both keys
        // "h1", and the two pair up.
        Synchronizer.ISyncKey<EntityAlterConfig<T>, EntityAlterConfig<T>, String> syncKey = new Synchronizer.ISyncKey<EntityAlterConfig<T>, EntityAlterConfig<T>, String>() {
            @Override
            public String getLeftKey(EntityAlterConfig<T> left) {
                if (alterHints != null) {
                    AlterHintsModel.EntityHintModel srcHint = alterHints.getEntityHintForSource(left.getName());
                    if (srcHint != null) {
                        return srcHint.getId();
                    }
                }
                return left.getName();
            }

            @Override
            public String getRightKey(EntityAlterConfig<T> right) {
                if (alterHints != null) {
                    AlterHintsModel.EntityHintModel tgtHint = alterHints.getEntityHintForTarget(right.getName());
                    if (tgtHint != null) {
                        return tgtHint.getId();
                    }
                }
                return right.getName();
            }
        };
        Synchronizer<EntityAlterConfig<T>, EntityAlterConfig<T>> sync = new Synchronizer<EntityAlterConfig<T>, EntityAlterConfig<T>>(
                matcher, syncKey);
        return sync.synchronize(current, alter);
    }

    /**
     * Get planned tasks to alter the model.
     * 
     * @return list of tasks that will need to be executed to change the model
     */
    public List<IAlterModelTask<T>> getTasks() {
        // The order returned here does not drive execute, which walks alters in calculation order.
        Comparator<IAlterModelTask<T>> srcComp = new Comparator<IAlterModelTask<T>>() {
            public int compare(IAlterModelTask<T> o1, IAlterModelTask<T> o2) {
                return o1.getSourceEntityName().compareTo(o2.getSourceEntityName());
            }
        };
        Comparator<IAlterModelTask<T>> tgtComp = new Comparator<IAlterModelTask<T>>() {
            public int compare(IAlterModelTask<T> o1, IAlterModelTask<T> o2) {
                return o1.getTargetEntityName().compareTo(o2.getTargetEntityName());
            }
        };
        // Each TreeSet drops a task whose compared name equals one already added, so duplicate
        // names keep only the first task. ADD tasks are ordered by target name and all others by
        // source name.
        Set<IAlterModelTask<T>> deletes = new TreeSet<IAlterModelTask<T>>(srcComp);
        Set<IAlterModelTask<T>> inserts = new TreeSet<IAlterModelTask<T>>(tgtComp);
        Set<IAlterModelTask<T>> changed = new TreeSet<IAlterModelTask<T>>(srcComp);
        Set<IAlterModelTask<T>> unchanged = new TreeSet<IAlterModelTask<T>>(srcComp);
        for (IAlterModelTask<T> task : alters) {
            switch (task.getAlterType()) {
                case ADD:
                    inserts.add(task);
                    break;
                case DELETE:
                    deletes.add(task);
                    break;
                case ALTER:
                    changed.add(task);
                    break;
                default:
                    unchanged.add(task);
                    break;
            }
        }
        // The result order is deletes, then adds, then alters, then the remaining types, each
        // bucket sorted by name.
        List<IAlterModelTask<T>> out = new ArrayList<IAlterModelTask<T>>();
        out.addAll(deletes);
        out.addAll(inserts);
        out.addAll(changed);
        out.addAll(unchanged);
        return out;
    }

    /**
     * Process all planned tasks using DB connection
     * 
     * @param reporter reporter where information about alteration progress can be received
     * @return true when the alteration reached the second phase, false otherwise
     */
    public boolean execute(IAlterationMessagesReporter reporter) {
        List<IAlterModelTask<T>> processed = new ArrayList<IAlterModelTask<T>>();
        if (!getUsedHints().isEmpty()) {
            reporter.info(null, null, "Following alteration hints will be used");
            StringBuilder msg = new StringBuilder();
            for (AlterHintsModel.EntityHintModel hint : getUsedHints()) {
                for (AlterHintsModel.ColumnHintModel colHint : hint.getColumnHints()) {
                    msg.setLength(0);
                    msg.append("[").append(hint.getSourceName()).append(".").append(colHint.getExpression()).append("]")
                            .append(" -> ");
                    msg.append("[").append(hint.getTargetName()).append(".").append(colHint.getTargetName())
                            .append("]");
                    reporter.info(null, null, msg.toString());
                }
            }
        }
        try {
            try {
                AlteringContext<T> context = new AlteringContext<T>(alters.size(), reporter, tableCreator);
                try {
                    context.info(null, null, "Starting alteration phase1 (creating support structures & convert data)");
                    // Phase 1 runs tasks in calculation order. A task is recorded as processed
                    // only after its execute returns, so a task that throws is not rolled back,
                    // but one that returned before a fatal or cancel is.
                    for (IAlterModelTask<T> task : alters) {
                        task.execute(context);
                        processed.add(task);
                        if (context.isCanceled() || context.hasFatals()) {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    context.error(null, null, "Uncaught problem during alteration", t);
                }
                if (context.hasFatals() || context.isCanceled()) {
                    context.info(null, null, "Rolling back all performed actions due to detected problems");
                    // Rollback runs in the order of execution, not in reverse. One failed rollback
                    // is reported and the rest still run.
                    for (IAlterModelTask<T> task : processed) {
                        try {
                            task.rollback(context);
                            context.info(task.getSourceEntityName(), null, "Alter phase1: alteration of the entity '"
                                    + task.getSourceEntityName() + "' has been rolled back.");
                        } catch (Throwable t) {
                            context.error(task.getId(), task.getId(), "Error processing rollback of entity '"
                                    + task.getSourceEntityName() + "'", t);
                        }
                    }
                    return false;
                }
                // Reached only when phase 1 ended with no fatal and no cancel.
                this.aboutToDropSourceData();
                context.info(null, null, "Starting alteration phase2 (replace old structures with the new ones)");
                List<IAlterModelTask<T>> other = new ArrayList<IAlterModelTask<T>>();
                // In phase 2, all DELETE tasks are finished before any other task, and the others
                // keep calculation order.
                for (IAlterModelTask<T> task : alters) {
                    if (AlterType.DELETE.equals(task.getAlterType())) {
                        finishTask(task, context);
                    } else {
                        other.add(task);
                    }
                }
                for (IAlterModelTask<T> task : other) {
                    finishTask(task, context);
                }
            } catch (Exception e) {
                reporter.error(null, null, "Cannot create alteration environment", e);
                return false;
            }
        } finally {
            try {
                // dispose runs on every exit path, including the early returns. A failure here is
                // only reported and does not change the returned value.
                dispose();
            } catch (Throwable t) {
                reporter.error(null, null, "Error disposing the alterer task", t);
            }
        }
        // True means phase 2 was reached. Errors from individual finish calls are reported but do
        // not make this false.
        return true;
    }

    /**
     * A failing finish is reported and marks the context fatal, but does not stop the remaining
     * tasks from finishing.
     */
    private void finishTask(IAlterModelTask<T> task, AlteringContext<T> context) {
        try {
            task.finish(context);
            context.info(task.getSourceEntityName(), null, "Alter phase2: alteration of '" + task.getSourceEntityName()
                    + "' finished.");
        } catch (Throwable t) {
            context.error(task.getId(), task.getId(),
                    "Problem finishing alter changes, DB data might be in inconsistent state", t);
        }
    }

    /**
     * Method called after the first alteration phase finished without problems and before the old structures are
     * replaced with the new ones
     */
    public abstract void aboutToDropSourceData();

    /**
     * Method called in the end of execution to dispose all necessary resources
     */
    public abstract void dispose();

    private void visitTasks(AlterType type, final String inputName, final String outputName,
            IAlterVisitor<T> visitor) {
        // Filtering by source and by target name are mutually exclusive.
        if (inputName != null && outputName != null) {
            throw new IllegalStateException("Cannot provide both input and output column names");
        }
        for (IAlterModelTask<T> task : alters) {
            // A null type visits tasks of every type.
            if (type != null && !type.equals(task.getAlterType())) {
                continue;
            }
            // Tasks with no source or target name are skipped before equals is called on that
            // name.
            if (task.getSourceEntityName() == null && inputName != null) {
                continue;
            }
            if (inputName != null && !task.getSourceEntityName().equals(inputName)) {
                continue;
            }
            if (task.getTargetEntityName() == null && outputName != null) {
                continue;
            }
            if (outputName != null && !task.getTargetEntityName().equals(outputName)) {
                continue;
            }
            visitor.visit(task);
            // With a name filter, only the first matching task is visited.
            if (inputName != null || outputName != null) {
                break;
            }
        }
    }

    private void visitColumns(final AlterType type, final String inputName, final String outputName,
            final AlterType columnType, final IAlterColumnVisitor<T> columnVisitor) {
        visitTasks(type, inputName, outputName, new IAlterVisitor<T>() {
            @Override
            public void visit(IAlterModelTask<T> task) {
                for (ColumnAlteringInfo<T> cai : task.getColumnAlteringInfos()) {
                    // columnType must be non-null, since equals is called on it.
                    if (columnType.equals(cai.getAlterType())) {
                        columnVisitor.visit(cai);
                    }
                }
            }
        });
    }

    /**
     * Get entities that should participate in alteration
     * 
     * @param alterType if provided then only the alters of this type will be returned
     * @return names of entities that participate in current change processing as &lt;source, target&gt; pairs
     */
    public MultiHashMap<String, String> getEntityNames(AlterType alterType) {
        final MultiHashMap<String, String> out = new MultiHashMap<String, String>();
        visitTasks(alterType, null, null, new IAlterVisitor<T>() {
            @Override
            public void visit(IAlterModelTask<T> task) {
                out.put(task.getSourceEntityName(), task.getTargetEntityName());
            }
        });
        return out;
    }

    /**
     * Get column names of the changed entities.
     *
     * @param inputEntity entity that should be processed or null for all entities that are in setup
     * @param outputEntity entity that should be processed or null for all entities that are in setup. If both
     *        inputEntity and outputEntity are provided then an exception is thrown (we can process only modifications
     *        to existing structures)
     * @param alterType type of the column alters to be returned
     * @return migrated column names, source columns first and target columns later
     */
    public MultiHashMap<String, String> getEntityColumnNames(String inputEntity, String outputEntity,
            AlterType alterType) {
        final MultiHashMap<String, String> out = new MultiHashMap<String, String>();
        // alterType filters columns, not tasks, so it must be non-null. Tasks of every type are
        // visited.
        visitColumns(null, inputEntity, outputEntity, alterType, new IAlterColumnVisitor<T>() {
            @Override
            public void visit(ColumnAlteringInfo<T> cai) {
                out.put(cai.getSourceColumnName(), cai.getTargetColumnName());
            }
        });
        return out;
    }

    /**
     * Get column names where permissions need to be changed
     * 
     * @param inputEntity entity that should be processed or null for all entities that are in setup
     * @param outputEntity entity that should be processed or null for all entities that are in setup. If both
     *        inputEntity and outputEntity are provided then an exception is thrown (we can process only modifications
     *        to existing structures)
     * @param entityAlterType if provided then only columns of alters of this type will be returned
     * @param columnAlterType see {@link #getEntityColumnNames(String, String, AlterType)}
     * @return migrated column names, source columns first and target columns later
     */
    public MultiHashMap<String, String> getPermissionColumnNames(String inputEntity, String outputEntity,
            AlterType entityAlterType, AlterType columnAlterType) {
        final MultiHashMap<String, String> out = new MultiHashMap<String, String>();
        visitColumns(entityAlterType, inputEntity, outputEntity, columnAlterType, new IAlterColumnVisitor<T>() {
            @Override
            public void visit(ColumnAlteringInfo<T> cai) {
                // Only renamed columns are reported.
                if (!cai.hasNameAlter()) {
                    return;
                }
                AlterHintsModel.ColumnHintModel hintModel = cai.getHintModel();
                String srcName = null;
                // A hint supplies the permission source column in place of the column's own source
                // name. A null result, for example a column with no source, is skipped.
                if (hintModel != null) {
                    srcName = hintModel.getPermissionsSourceColumn();
                } else {
                    srcName = cai.getSourceColumnName();
                }
                if (srcName != null) {
                    out.put(srcName, cai.getTargetColumnName());
                }
            }
        });
        return out;
    }

    /**
     * Get table prefix that is used for tables that are created during the alter phase
     * 
     * @return prefix to be used for tables that are only created or are temporary during the alter phase
     */
    public String getTableAlterPrefix() {
        return ENTITY_ALTER_PFX;
    }

    /**
     * Small inter interface used to process alters of the tasks
     */
    private interface IAlterColumnVisitor<T> {
        /**
         * Call back method notifying about the column alter
         * 
         * @param columnInfo information about the column difference
         */
        void visit(ColumnAlteringInfo<T> columnInfo);
    }

    /**
     * Small inter interface used to process alters of the tasks
     */
    private interface IAlterVisitor<T> {
        /**
         * Call back method notifying about the task
         * 
         * @param task information about the task difference
         */
        void visit(IAlterModelTask<T> task);
    }
}
