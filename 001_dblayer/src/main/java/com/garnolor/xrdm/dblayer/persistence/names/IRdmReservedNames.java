package com.garnolor.xrdm.dblayer.persistence.names;

/**
 * Interface showing reserved table and column names in database
 * 
 *
 */
public interface IRdmReservedNames {

	/**
	 * Check is column name is available
	 * 
	 * @param columnName name to be verified
	 * @return true if column name is available
	 */
	public boolean isValidColumnName(String columnName);
	
	/**
	 * Check if table name is available
	 * 
	 * @param tableName name to be verified
	 * @return true if table name is available
	 */
	public boolean isValidTableName(String tableName);
}
