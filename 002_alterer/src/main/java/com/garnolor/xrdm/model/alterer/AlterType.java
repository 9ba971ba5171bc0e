package com.garnolor.xrdm.model.alterer;

/**
 * Types of operation that should be done by the alterer
 */
public enum AlterType {
    /**
     * Entities or attributes does not require the change
     */
    NO_CHANGE,
    /**
     * Entities or attributes needs to be added
     */
    ADD,
    /**
     * Entities or attributes needs to be deleted
     */
    DELETE,
    /**
     * Entities or attributes needs to be altered (more specific details will be generated to distinguish the
     * difference)
     */
    ALTER;
}
