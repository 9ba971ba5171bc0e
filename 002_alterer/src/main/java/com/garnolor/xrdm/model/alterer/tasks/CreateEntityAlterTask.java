/*
 * Represents the creation of a new entity. It has no source entity and reports an ADD entry for
 * each column of the default table that bears the entity's name. execute, finish and rollback do
 * nothing, and hasColumnAlters and hasEntityAlter always return false, so the task only describes
 * the new columns.
 */
package com.garnolor.xrdm.model.alterer.tasks;

import com.garnolor.xrdm.model.alterer.AlterType;
import com.garnolor.xrdm.model.alterer.AlteringContext;
import com.garnolor.xrdm.model.alterer.ColumnAlteringInfo;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.xrdm.model.alterer.setup.EntityAlterConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CreateEntityAlterTask<T> extends AbstractAlterTask<T>  {

    private final EntityAlterConfig<T> config;
    private final List<ColumnAlteringInfo<T>> conversions = new ArrayList<ColumnAlteringInfo<T>>();

    public CreateEntityAlterTask(EntityAlterConfig<T> config) {
        // The source entity name is null because the entity exists only on the target side.
        super("create-entity-"+config.getName(), "Create entity "+config.getName(), null, config.getName());
        this.config = config;
        // Only the first default table whose name equals the entity name is used, and the list
        // stays empty if none matches.
        for (PhysicalDbTableInfo<T> dbi : config.getDefaultTables()) {
            if (!config.getName().equals(dbi.getName())) {
                continue;
            }
            for (ITableColumn<T> col: dbi.getColumns()) {
                conversions.add(new ColumnAlteringInfo<>(
                        null,
                        null,
                        null,
                        col.getName(),
                        col.getType(),
                        col.getDbSizeType(),
                        AlterType.ADD));
            }
            break;
        }
    }

    @Override
    public void execute(AlteringContext<T> context) {

    }

    @Override
    public Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos() {
        // Returns the internal list itself, not a copy.
        return conversions;
    }

    public String getEntityName() {
        return config.getName();
    }

    @Override
    public void finish(AlteringContext<T> context) {

    }

    @Override
    public void rollback(AlteringContext<T> context) {

    }

    @Override
    public AlterType getAlterType() {
        return AlterType.ADD;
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
