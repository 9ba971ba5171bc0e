package com.garnolor.xrdm.model.alterer;

/**
 * General interface used by various modules working with DB/Metadata synchronization to provide information about
 * processing success/problems.
 */
public interface IAlterationMessagesReporter {
    /**
     * Method called to report info about the processing
     * 
     * @param entityName name of the entity or table being altered or null
     * @param columnName name of the column being altered or null
     * @param problem problem definition
     */
    void info(String entityName, String columnName, String problem);

    /**
     * Method called to report warning during entity synchronization
     * 
     * @param entityName name of the entity or table being altered or null
     * @param columnName name of the column being altered or null
     * @param problem problem definition
     * @param t problem detail
     */
    void warning(String entityName, String columnName, String problem, Throwable t);

    /**
     * Method called to report error during entity synchronization
     * 
     * @param entityName name of the entity or table being altered or null
     * @param columnName name of the column being altered or null
     * @param problem problem definition
     * @param t problem detail
     */
    void error(String entityName, String columnName, String problem, Throwable t);
}
