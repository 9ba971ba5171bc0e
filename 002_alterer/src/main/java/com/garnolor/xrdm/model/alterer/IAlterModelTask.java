package com.garnolor.xrdm.model.alterer;

import java.util.Collection;

/**
 * Task responsible for model altering - it may understand how to establish initial structure for tables, how to change
 * tables, how to cleanup and how to finish table processing.
 */
public interface IAlterModelTask<T> {
    /**
     * Get an alter identifier
     * 
     * @return alter identifier
     */
    String getId();

    /**
     * A name of the entity as it was in the original model.
     * 
     * @return source entity name
     */
    String getSourceEntityName();

    /**
     * A name of the entity as it is in the new model
     * 
     * @return target entity name
     */
    String getTargetEntityName();

    /**
     * Get a type of alteration that should be done.
     * 
     * @return type of alteration
     */
    AlterType getAlterType();

    /**
     * Label that represents what needs to be done with the task
     * 
     * @return task label
     */
    String getLabel();

    /**
     * Detected and provided alter information to change columns on the given entity
     * 
     * @return list of alteration operations on columns
     */
    Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos();

    /**
     * Execute defined alterations on the support tables
     * 
     * @param alteringContext context holder for provided operations
     */
    void execute(AlteringContext<T> alteringContext);

    /**
     * Finished the alteration - should provide cleanup operations op any left objects after the execute finishes
     * 
     * @param alteringContext context holder for provided operations
     */
    void finish(AlteringContext<T> alteringContext);

    /**
     * Executes operations that were done during {@link #execute(AlteringContext)} phase back (in case that another part
     * of the alter rendered the alteration as not possible to be applied to the original DB objects)
     * 
     * @param alteringContext context for retrieving access to the environment and messages reporting
     */
    void rollback(AlteringContext<T> alteringContext);

    /**
     * Return information whether there is an entity alter to be executed by the tasks
     * 
     * @return true when the entity needs to be physically altered
     */
    boolean hasEntityAlter();

    /**
     * Return information whether there are column alters to be executed by the task
     * 
     * @return true when there are some physical alters of the columns needed
     */
    boolean hasColumnAlters();
}
