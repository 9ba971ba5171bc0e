/*
 * Represents the removal of an entity. It has no target entity and reports a DELETE entry for each
 * column of the default table that bears the entity's name. execute and rollback do nothing, and
 * finish drops the entity's physical tables, so this task has no step that undoes the drop.
 */
package com.garnolor.xrdm.model.alterer.tasks;

import com.garnolor.xrdm.model.alterer.AlterType;
import com.garnolor.xrdm.model.alterer.AlteringContext;
import com.garnolor.xrdm.model.alterer.ColumnAlteringInfo;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.xrdm.model.alterer.setup.EntityAlterConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DeleteEntityAlterTask<T> extends AbstractAlterTask<T>  {

    private final EntityAlterConfig<T> entity;
    private final List<ColumnAlteringInfo<T>> conversions = new ArrayList<ColumnAlteringInfo<T>>();

    public DeleteEntityAlterTask(EntityAlterConfig<T> config) {
        super("delete-entity-"+config.getName(), "Delete entity "+config.getName(), config.getName(), null);
        this.entity = config;

        // Only the first default table named like the entity supplies the column entries. The loop
        // breaks after it, and the list stays empty if no table matches.
        for (PhysicalDbTableInfo<T> dbi : entity.getDefaultTables()) {
            if (!config.getName().equals(dbi.getName())) {
                continue;
            }
            for (ITableColumn<T> col: dbi.getColumns()) {
                conversions.add(new ColumnAlteringInfo<>(col.getName(),
                        col.getType(),
                        col.getDbSizeType(),
                        null,
                        null,
                        null,
                        AlterType.DELETE));
            }
            break;
        }


    }

    @Override
    public void execute(AlteringContext<T> context) {

    }

    public String getEntityName() {
        return entity.getName();
    }

    @Override
    public Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos() {
        return conversions;
    }

    @Override
    public void finish(AlteringContext<T> context) {
        // Drops every table from all lists in getTables(), not just the default table used for the
        // column entries.
        List<ITableCreator.ITableHandle> toDelete = collectTableHandles();

        deleteTables(toDelete, context, entity.getName());
        for (ITableCreator.ITableHandle table : toDelete) {
            // These messages are logged only after deleteTables returns normally.
            context.info(table.getName(), null, "Table '"+table.getName()+"' dropped");
        }
    }

    private List<ITableCreator.ITableHandle> collectTableHandles() {
        // Collects the handles in the map's iteration order; an empty map gives an empty list.
        List<ITableCreator.ITableHandle> out = new ArrayList<>();
        for (Map.Entry<String, List<PhysicalDbTableInfo<T>>> entry : entity.getTables().entrySet()) {
            List<PhysicalDbTableInfo<T>> tables = entry.getValue();
            for (PhysicalDbTableInfo<T> table : tables) {
                out.add(table.getTableHandle());
            }
        }
        return out;
    }

    @Override
    public void rollback(AlteringContext<T> context) {

    }

    @Override
    public AlterType getAlterType() {
        return AlterType.DELETE;
    }

    @Override
    public boolean hasColumnAlters() {
        return false;
    }

    @Override
    public boolean hasEntityAlter() {
        return false;
    }
}
