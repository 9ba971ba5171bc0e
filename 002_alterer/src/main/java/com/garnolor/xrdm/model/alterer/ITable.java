package com.garnolor.xrdm.model.alterer;

/**
 * Represents a support table of an entity
 */
public interface ITable {
}
