package com.garnolor.xrdm.model.alterer;

/**
 * Represents a support table column
 *
 * @param <T> class holding physical DB column type
 */
public interface ITableColumn<T> {
    /**
     * Get name of the column
     * 
     * @return name of the column
     */
    String getName();

    /**
     * Get type of the column
     * 
     * @return type of the column
     */
    T getType();

    /**
     * Returns maximum col type size in database-specific units (ie char, byte, etc.). Null means infinite or no such
     * concept.
     * 
     * @return maximum col type size or null
     */
    Integer getDbSizeType();
}
