/*
 * Plans and runs the transformation of one entity's physical tables into their new structure. The
 * constructor pairs source and target tables and diffs their columns through Synchronizer,
 * recording one TableAlterationPlan per pair with each column tagged NO_CHANGE, ADD, ALTER or
 * DELETE; a hinted column found only on the target side becomes an ALTER entry carrying its hint.
 * execute must run first: it creates a temporary table shaped like each changed target, copies
 * rows into it and flags each copied source. finish then drops the flagged sources and renames the
 * temporary tables to their targets, while rollback drops only the temporary tables.
 */
package com.garnolor.xrdm.model.alterer.tasks;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.xrdm.model.alterer.AlterType;
import com.garnolor.xrdm.model.alterer.AlterUtils;
import com.garnolor.xrdm.model.alterer.AlteringContext;
import com.garnolor.xrdm.model.alterer.ColumnAlteringInfo;
import com.garnolor.xrdm.model.alterer.EntityAlterationSetup;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlterEntityAlterTask<T> extends AbstractAlterTask<T> {
    private final EntityAlterationSetup<T> setup;
    /**
     * One plan per paired source and target table, in the order the constructor built them.
     * execute, finish and rollback walk this list in that order, and with an empty list the task
     * reports no alteration and execute and finish return at once.
     */
    private List<TableAlterationPlan<T>> tableAlterations = new ArrayList<>();
    /**
     * Creates, fills and renames the temporary tables; it is used only from execute, copyTableData
     * and finish.
     */
    private final ITableCreator<T> tableCreator;



    public AlterEntityAlterTask(EntityAlterationSetup<T> setup, ITableCreator<T> tableCreator) {
        // The task id is "transform_" followed by the source entity name, and the source and
        // target entity names are passed to the superclass.
        super("transform_"+setup.getSrcEntityName(), "Transform entity '"+setup.getSrcEntityName()+"'",
                setup.getSrcEntityName(),setup.getTgtEntityName());
        this.setup = setup;
        this.tableCreator = tableCreator;

        Map<String, List<PhysicalDbTableInfo<T>>> source = setup.getSourceTables();
        Map<String, List<PhysicalDbTableInfo<T>>> target = setup.getTargetTables();

        // The keys of both maps are merged into a HashSet, so plans are built in that set's
        // iteration order, not in either map's order.
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(source.keySet());
        allKeys.addAll(target.keySet());

        int setIndex = 0;
        for (String tableKey : allKeys) {
            setIndex++;
            List<PhysicalDbTableInfo<T>> inputTables = source.get(tableKey);
            List<PhysicalDbTableInfo<T>> outputTables = target.get(tableKey);
            int inputCount = inputTables != null ? inputTables.size() : 0;
            int outputCount = outputTables != null ? outputTables.size() : 0;
            if (inputCount==0 || outputCount==0) {
                //Impossible to create alteration plans for only in source or target
                continue;
            }
            // Tables under one key are paired by position. With 3 source and 2 target tables, only
            // indexes 0 and 1 are paired; the third source table gets no plan, so this task
            // neither copies nor drops it.
            int safeMaxIdx = Math.min(inputCount,outputCount);

            for (int i = 0; i < safeMaxIdx; i++) {
                PhysicalDbTableInfo<T> srcTable = inputTables.get(i);
                PhysicalDbTableInfo<T> tgtTable = outputTables.get(i);
                // The plan keeps the source and target table objects themselves, so later steps
                // reach the physical tables through their handles.
                TableAlterationPlan<T> tai = calculateColumnConversions(srcTable, tgtTable,
                        synchronizeColumns(srcTable.getColumns(), tgtTable.getColumns()));

                tableAlterations.add(tai);

            }
        }
    }

    private String makeTableUniqueKey(int setIndex, int index) {
        return "g"+setIndex+"_"+index;
    }

    /**
     * Turns a column diff into a plan in four groups: identical columns as NO_CHANGE, target-only
     * columns as ADD (or, with a hint, as ALTER carrying that hint), paired but differing columns
     * as ALTER, and source-only columns as DELETE. Null source fields mark columns with nothing to
     * read from, and null target fields mark columns that go away.
     */
    private TableAlterationPlan<T> calculateColumnConversions(PhysicalDbTableInfo<T> srcTable,
                                                              PhysicalDbTableInfo<T> tgtTable, Synchronizer.SyncResult<ITableColumn<T>,
                    ITableColumn<T>> sync) {
        TableAlterationPlan<T> tai = new TableAlterationPlan<>(srcTable, tgtTable);
        for (Map.Entry<ITableColumn<T>, ITableColumn<T>> entry : sync.getIdentical().entrySet()) {


            ColumnAlteringInfo<T> info =
                    new ColumnAlteringInfo<>(
                    entry.getKey().getName(),
                    entry.getKey().getType(),
                    entry.getKey().getDbSizeType(),
                    entry.getValue().getName(),
                    entry.getValue().getType(),
                    entry.getValue().getDbSizeType(),
                    AlterType.NO_CHANGE);
            tai.add(info);
        }
        for (ITableColumn<T> col : sync.getOnlyRight()) {
            //Process hints for new target columns
            AlterHintsModel.ColumnHintModel colHint = null;
            AlterHintsModel.EntityHintModel hints = setup.getHint();
            if (hints!=null) {
                colHint = hints.getColumnHintForTarget(col.getName());
            }
            if (colHint==null) {
                // Without a hint this column has no source name, so copyTableData leaves it out of
                // both copy column lists.
                tai.add(new ColumnAlteringInfo<>(
                        null,
                        null,
                        null,
                        col.getName(),
                        col.getType(),
                        col.getDbSizeType(),
                        AlterType.ADD));
            } else {
                //Hints contains a record
                ColumnAlteringInfo<T> info =
                        new ColumnAlteringInfo<>(
                                null,
                                null,
                                null,
                                col.getName(),
                                col.getType(),
                                col.getDbSizeType(),
                                AlterType.ALTER,
                                colHint);
                // The hint stays on the entry, and copyTableData reads its expression as the value
                // source for this target column.
                tai.add(info);
            }
        }
        for (Map.Entry<ITableColumn<T>, ITableColumn<T>> entry : sync.getMatched().entrySet()) {
            ITableColumn<T> src = entry.getKey();
            ITableColumn<T> tgt = entry.getValue();
            tai.add(new ColumnAlteringInfo<T>(
                    src.getName(),
                    src.getType(),
                    src.getDbSizeType(),
                    tgt.getName(),
                    tgt.getType(),
                    tgt.getDbSizeType(),
                    AlterType.ALTER));
        }
        // Source-only columns have a null target name, so they all share the null key in the
        // plan's target-name map. They all stay in the list, and copyTableData never asks for them
        // because it looks up only the target table's column names.
        for (ITableColumn<T> col : sync.getOnlyLeft()) {
            ColumnAlteringInfo<T> ai = new ColumnAlteringInfo<T>(

                    col.getName(),
                    col.getType(),
                    col.getDbSizeType(),
                    null,
                    null,
                    null,
                    AlterType.DELETE);
            tai.add(ai);
        }
        return tai;
    }

    /**
     * Diffs the current columns against the wanted ones with Synchronizer, supplying the identity
     * test and the pairing keys defined below.
     */
    private Synchronizer.SyncResult<ITableColumn<T>, ITableColumn<T>> synchronizeColumns(List<? extends ITableColumn<T>> current, List<? extends ITableColumn<T>> alter) {

        Synchronizer.IIdentityMatcher<ITableColumn<T>, ITableColumn<T>> matcher = new Synchronizer.IIdentityMatcher<ITableColumn<T>, ITableColumn<T>>() {
            @Override
            public boolean matches(ITableColumn<T> left, ITableColumn<T> right) {
                // Returns true only when name, type and size agree and the target name has no
                // hint. For example, VARCHAR of size 50 on both sides returns false once a hint
                // exists for that target name. The left column's type must not be null, since
                // equals is called on it.
                if (AlterUtils.compareNames(left.getName(), right.getName()) &&
                        left.getType().equals(right.getType()) &&
                        AlterUtils.compareIntegers(left.getDbSizeType(), right.getDbSizeType())) {
                    //Same column, identical only when the target has no hint
                    AlterHintsModel.EntityHintModel hintModel = setup.getHint();
                    if (hintModel!=null) {

                        AlterHintsModel.ColumnHintModel tgtHint = hintModel.getColumnHintForTarget(right.getName());
                        return tgtHint==null;
                    }
                    return true;
                }
                return false;

            }
        };
        Synchronizer.ISyncKey<ITableColumn<T>, ITableColumn<T>, String> syncKey = new Synchronizer.ISyncKey<ITableColumn<T>, ITableColumn<T>, String>() {
            @Override
            public String getLeftKey(ITableColumn<T> left) {
                // Source columns are always keyed by their own name, whether or not a hint exists.
                return left.getName();
            }

            @Override
            public String getRightKey(ITableColumn<T> right) {
                //Hinted target columns get no key, so they are never matched
                AlterHintsModel.EntityHintModel hintModel = setup.getHint();
                if (hintModel!=null) {
                    AlterHintsModel.ColumnHintModel hint = hintModel.getColumnHintForTarget(right.getName());
                    if (hint!=null) {
                        return null;
                    }
                }
                // Without a hint, the target key is its plain name, so a source and a target
                // column of the same name get the same key.
                return right.getName();
            }
        };
        Synchronizer<ITableColumn<T>, ITableColumn<T>> sync = new Synchronizer<>(matcher, syncKey);
        // The current columns go in as the left side and the wanted columns as the right side.
        // That is why getOnlyLeft yields DELETE entries and getOnlyRight yields ADD or hinted
        // entries in calculateColumnConversions.
        return sync.synchronize(asTableCols(current), asTableCols(alter));

    }

    /**
     * Copies the elements into a new list typed as ITableColumn<T>, so a List<? extends
     * ITableColumn<T>> fits the synchronize parameters; the caller's list is not modified.
     */
    private List<ITableColumn<T>> asTableCols(List<? extends ITableColumn<T>> input) {
        List<ITableColumn<T>> out = new ArrayList<>();
        out.addAll(input);
        return out;
    }


    /**
     * Plans without any change are skipped in both passes, so they get no temporary table, no copy
     * and no drop flag.
     */
    @Override
    public void execute(AlteringContext<T> context) {
        // All temporary tables are created before any data is copied. If a copy fails, the loop
        // stops after cancelling. Temporary tables already created stay recorded in their plans so
        // rollback can drop them. No source is dropped here: each copied pair flags its source for
        // finish, which drops all flagged sources before any rename.
        if (!hasSomeAlter()) {
            // With no changing plan nothing is created, so finish and rollback later find no
            // temporary table to rename or drop.
            return;
        }
        try {
            //Create TMP tables
            for (TableAlterationPlan<T> tai : tableAlterations) {
                if (tai.hasSomeAlter()) {
                    PhysicalDbTableInfo<T> tgtTable = tai.getTgtTable();
                    // The temporary table is created from the target definition, so it already has
                    // the new columns and primary key.
                    ITableCreator.ITableHandle tmpTableHandle = tableCreator.createTmpTable(tgtTable);

                    // The handle supplies the name, the target supplies the columns and key
                    // columns, and the attached handle is what copy, rename and rollback use to
                    // reach the physical table.
                    PhysicalDbTableInfo<T> tmpTable = new PhysicalDbTableInfo<T>(tmpTableHandle.getName(), tgtTable.getColumns(), tgtTable.getPkColumns());
                    tai.setSourceTmpTable(tmpTable);
                    tmpTable.setTableHandle(tmpTableHandle);

                }
            }
            //Copy content
            for (TableAlterationPlan<T> tai : tableAlterations) {
                if (tai.hasSomeAlter()) {
                    // When copyTableData returns false it has already logged the error and
                    // cancelled the context, so the loop only needs to stop.
                    if (!copyTableData(tai, context)) {
                        return;
                    }
                    //Clean in finish, once every copy succeeded
                    tai.setDropSourceTable(true);

                }
            }

        } catch (Exception e) {
            // Any failure while creating tables or copying is logged under the source entity name
            // and also cancels the context.
            context.error(setup.getSrcEntityName(), null, "Exception while executing alter",e);
            context.cancel();
        }
    }

    /**
     * Copy data from source table to target temporary table. Only existing records and columns with data.
     */
    private boolean copyTableData(TableAlterationPlan<T> tai, AlteringContext<T> context) {
        // Builds two parallel lists: the entry at index i of the source list is the column or
        // expression whose value goes into index i of the target list. Example: target columns ID
        // unchanged, CREATED added without a hint and TOTAL hinted with expression A+B give source
        // [ID, A+B] and target [ID, TOTAL]; CREATED is left out.
        List<String> qryColsSrc = new ArrayList<>();
        List<String> qryColsTgt = new ArrayList<>();

        //Construct columns joins
        for (ITableColumn<T> col : tai.getTgtTable().getColumns()) {
            ColumnAlteringInfo<T> altInfo = tai.getColumnAlteringInfoByTarget(col.getName());
            if (altInfo!=null) {
                AlterHintsModel.ColumnHintModel model = altInfo.getHintModel();
                if (model!=null) {
                    // The hint's expression takes the place of a source column name and is handed
                    // to insertIntoTable as written.
                    qryColsSrc.add(model.getExpression());
                } else {
                    if (altInfo.getSourceColumnName()==null) {
                        continue;
                    }
                    qryColsSrc.add(altInfo.getSourceColumnName());
                }
                qryColsTgt.add(altInfo.getTargetColumnName());
            } else {
                // A target column with no plan entry is copied from the source column of the same
                // name.
                qryColsSrc.add(col.getName());
                qryColsTgt.add(col.getName());
            }
        }
        try {
            // Rows are read through the source table's handle and written through the temporary
            // table's handle; the returned count is used only in the log message.
            long recordCount = tableCreator.insertIntoTable(tai.getSrcTable().getTableHandle(),
                    tai.getSourceTmpTable().getTableHandle(),
                    qryColsSrc,qryColsTgt);
            context.info(tai.getSourceTmpTable().getName(), null, recordCount+" records copied from table '"+tai.getSrcTable().getName()+"' to '"+tai.getSourceTmpTable().getName()+"'");
            return true;
        } catch (Exception e) {
            context.error(tai.getSourceTmpTable().getName(),null, "Problem copying table data from table '"+tai.getSrcTable().getName()+"' to tmp table "+tai.getSourceTmpTable().getName(), e);
            // Cancelling and then returning false stops execute before any later plan is copied.
            context.cancel();
        }
        return false;
    }


    @Override
    public Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos() {
        // Only the plan whose source table bears the entity's own name is reported. For an entity
        // ORDER with tables ORDER and ORDER_X, only ORDER's entries are returned, and an empty
        // list comes back when no table has that name.
        TableAlterationPlan<T> tai = findAlterationBySrcName(setup.getSrcEntityName());
        if (tai==null) {
            return Collections.emptyList();
        }
        return tai.getColumnAlterInfos();
    }


    private TableAlterationPlan<T> findAlterationBySrcName(String srcName) {
        // Returns the first plan in list order whose source table name equals srcName exactly;
        // srcName must not be null.
        for (TableAlterationPlan<T> tai : tableAlterations) {
            if (srcName.equals(tai.getSrcTable().getName())) {
                return tai;
            }
        }
        return null;
    }

    /**
     * True as soon as one plan renames its table or has a column entry other than NO_CHANGE; false
     * for an empty plan list.
     */
    public boolean hasSomeAlter() {
        for (TableAlterationPlan<T> tai : tableAlterations) {
            if (tai.hasSomeAlter()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the sources flagged by execute, then renames every temporary table to its target. A
     * failure while dropping is logged and the renames still run. Each rename failure is logged on
     * its own, and the loop moves on to the next plan.
     */
    @Override
    public void finish(AlteringContext<T> context) {
        if (!hasSomeAlter()) {
            return;
        }
        List<ITableCreator.ITableHandle> tables = new ArrayList<>();
        try {
            //Drop current tables
            for (TableAlterationPlan<T> tai : tableAlterations) {
                if (tai.isDropSourceTable()) {
                    // Only plans whose copy succeeded are flagged, so a source whose data never
                    // reached a temporary table is not dropped.
                    tables.add(tai.getSrcTable().getTableHandle());
                }
            }


            deleteTables(tables, context, setup.getSrcEntityName());
            for (ITableCreator.ITableHandle table : tables) {
                // These messages are logged only when deleteTables returns without throwing.
                context.info(table.getName(), null, "Table '"+table.getName()+"' dropped");
            }
        } catch (Throwable t) {
            Collection<String> tableNames = new ArrayList<>();
            for (ITableCreator.ITableHandle table : tables) tableNames.add(table.getName());

            // The error names every table that was queued for dropping.
            context.error(setup.getSrcEntityName(),null, "generic exception while deleting current tables: "+ StringUtil.join(tableNames,","),t);
        }
        //rename TMP

        for (TableAlterationPlan<T> tai : tableAlterations) {
            // Plans that never changed have no temporary table, and their existing table is left
            // as it is.
            if (tai.getSourceTmpTable()==null) {
                continue;
            }
            try {
                tableCreator.renameTable(tai.getSourceTmpTable().getTableHandle(), tai.getTgtTable());
            } catch (SQLException e) {
                context.error(setup.getSrcEntityName(), tai.getSourceTmpTable().getName(), "Problem when renaming TMP table.", e);
            }
        }

    }

    @Override
    public void rollback(AlteringContext<T> context) {
        // Drops only the temporary tables. Execute drops no source table, so all are still there.
        List<ITableCreator.ITableHandle> tables = new ArrayList<>();
        for (TableAlterationPlan<T> tai : tableAlterations) {
            if (tai.getSourceTmpTable()!=null) {
                tables.add(tai.getSourceTmpTable().getTableHandle());
            }
        }

        try {
            // Temporary tables are dropped under the target entity name, while a failure is logged
            // under the source entity name.
            deleteTables(tables, context, setup.getTgtEntityName());
        } catch (Throwable t) {
            context.error(getSourceEntityName(), null, "generic exception while rolling back tmp structures", t);
        }

    }

    @Override
    public AlterType getAlterType() {
        // Gives ALTER when at least one plan changes anything, including a plain table rename with
        // no column change.
        return hasSomeAlter() ? AlterType.ALTER : AlterType.NO_CHANGE;
    }



    /**
     * Inner class, contains mapping for table columns
     * @param <T>
     */
    private static class TableAlterationPlan<T> {

        /**
         * The paired tables are fixed at construction, while sourceTmpTable and dropSourceTable
         * are set later by execute.
         */
        private final PhysicalDbTableInfo<T> sourceTable;
        private final PhysicalDbTableInfo<T> targetTable;
        private PhysicalDbTableInfo<T> sourceTmpTable;
        private boolean dropSourceTable = false;
        private final List<ColumnAlteringInfo<T>> alterations = new ArrayList<>();
        /**
         * alterations keeps every entry in insertion order for reporting, and
         * copyAlterationsByTarget indexes the same entries by target column name for
         * copyTableData. A later entry with the same target name replaces the earlier one only in
         * the map.
         */
        private final Map<String, ColumnAlteringInfo<T>> copyAlterationsByTarget = new HashMap<String, ColumnAlteringInfo<T>>();


        private TableAlterationPlan(PhysicalDbTableInfo<T> sourceTable, PhysicalDbTableInfo<T> targetTable) {
            this.sourceTable = sourceTable;
            this.targetTable = targetTable;
        }

        public void add(ColumnAlteringInfo<T> info) {
            alterations.add(info);
            copyAlterationsByTarget.put(info.getTargetColumnName(), info);
        }

        public boolean hasSomeAlter() {
            return hasEntityAlter() || hasColumnAlters();
        }

        public boolean hasEntityAlter() {
            // A table whose name differs between source and target counts as altered even when
            // every column is NO_CHANGE, so execute still copies it into a temporary table and
            // finish renames it.
            return !sourceTable.getName().equals(targetTable.getName());
        }

        public boolean hasColumnAlters() {
            for (ColumnAlteringInfo<T> ai : alterations) {
                if (!AlterType.NO_CHANGE.equals(ai.getAlterType())) {
                    return true;
                }
            }
            return false;
        }

        public PhysicalDbTableInfo<T> getSrcTable() {
            return sourceTable;
        }

        public PhysicalDbTableInfo<T> getTgtTable() {
            return targetTable;
        }

        public List<ColumnAlteringInfo<T>> getColumnAlterInfos() {
            // Callers get a read-only view backed by the live list.
            return Collections.unmodifiableList(alterations);
        }

        public ColumnAlteringInfo<T> getColumnAlteringInfoByTarget(String name) {
            return copyAlterationsByTarget.get(name);
        }

        public PhysicalDbTableInfo<T> getSourceTmpTable() {
            return sourceTmpTable;
        }

        public void setSourceTmpTable(PhysicalDbTableInfo<T> sourceTmpTable) {
            this.sourceTmpTable = sourceTmpTable;
        }

        public boolean isDropSourceTable() {
            return dropSourceTable;
        }

        public void setDropSourceTable(boolean dropSourceTable) {
            this.dropSourceTable = dropSourceTable;
        }
    }

    @Override
    public boolean hasColumnAlters() {
        // Only column entries count here; a plan that only renames its table is not a column
        // alter.
        for (TableAlterationPlan<T> tap : tableAlterations) {
            if (tap.hasColumnAlters())
                return true;
        }
        return false;
    }

    @Override
    public boolean hasEntityAlter() {
        // Compares only the source and target entity names, regardless of any table name
        // differences inside the plans.
        return !getSourceEntityName().equals(getTargetEntityName());
    }


}
