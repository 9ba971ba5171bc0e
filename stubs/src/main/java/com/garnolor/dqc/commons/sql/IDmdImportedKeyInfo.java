/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

/**
 * A foreign key of a database table.
 */
public interface IDmdImportedKeyInfo {
}
