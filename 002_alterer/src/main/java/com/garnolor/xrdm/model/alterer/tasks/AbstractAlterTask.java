package com.garnolor.xrdm.model.alterer.tasks;

import com.garnolor.xrdm.model.alterer.AlteringContext;
import com.garnolor.xrdm.model.alterer.IAlterModelTask;
import com.garnolor.xrdm.model.alterer.ITableCreator;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Abstract class for tasks. It has all mandatory implementations.
 * 
 * @param <T> table type.
 */
public abstract class AbstractAlterTask<T> implements IAlterModelTask<T> {

    private final String sourceEntityName;
    private final String targetEntityName;
    private final String id;
    private final String label;

    /**
     * Values are stored as given, with no null checks.
     */
    protected AbstractAlterTask(String id, String label, String sourceEntity, String targetEntity) {
        this.id = id;
        sourceEntityName = sourceEntity;
        targetEntityName = targetEntity;
        this.label = label;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getSourceEntityName() {
        return sourceEntityName;
    }

    @Override
    public String getTargetEntityName() {
        return targetEntityName;
    }

    /**
     * Deletes table handles in a safe manner.
     * 
     * @param tables tables to delete, nothing if null
     * @param context alterer context
     * @param entityName entity name, which is passed out for error reporting
     */
    protected void deleteTables(Collection<ITableCreator.ITableHandle> tables, AlteringContext<T> context, String entityName) {
        // A null collection is a no-op.
        if (tables != null) {
            // The outer catch handles any other exception, for example from obtaining the table
            // creator. It reports that exception, and the remaining tables are not dropped.
            try {
                for (ITableCreator.ITableHandle table : tables) {
                    // A failed drop is reported and the loop continues, so one bad table does not
                    // stop the others from being dropped.
                    try {
                        context.getTableCreator().dropTable(table);
                    } catch (SQLException e) {
                        context.error(entityName, null, "Problem deleting table '" + table + "'", e);
                    }
                }
            } catch (Exception e) {
                context.error(entityName, null, "Problem creating connector for table deletion", e);
            }
        }
    }
}
