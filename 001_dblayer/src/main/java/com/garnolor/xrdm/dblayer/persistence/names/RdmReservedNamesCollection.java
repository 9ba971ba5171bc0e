package com.garnolor.xrdm.dblayer.persistence.names;

import com.garnolor.dqc.commons.util.CaseInsensitiveSet;

import java.util.Collection;

/**
 * Collection of reserved names of tables and columns in database
 * 
 *
 */
public class RdmReservedNamesCollection implements IRdmReservedNames {

	/**
	 * Table and column names are kept in separate sets, so a name reserved for one kind stays
	 * usable for the other.
	 */
	private final Collection<String> tableNames = new CaseInsensitiveSet();
	
	private final Collection<String> columnNames = new CaseInsensitiveSet();
	
	/**
	 * Valid here only means not registered; syntax and empty names are left to other checks.
	 */
	@Override
	public boolean isValidColumnName(String columnName) {
		return !columnNames.contains(columnName);
	}

	@Override
	public boolean isValidTableName(String tableName) {
		return !tableNames.contains(tableName);
	}

	/**
	 * Register new table name
	 * @param tableName name to be registered
	 */
	public void registerTableName(String tableName) {
		tableNames.add(tableName);
	}
	
	/**
	 * Register new column name
	 * @param columnName name to be registered
	 */
	public void registerColumnName(String columnName) {
		columnNames.add(columnName);
	}
}
