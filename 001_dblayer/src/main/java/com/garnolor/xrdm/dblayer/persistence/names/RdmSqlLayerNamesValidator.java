package com.garnolor.xrdm.dblayer.persistence.names;

import com.garnolor.xrdm.dblayer.register.TablesRegister;
import com.garnolor.xrdm.sql.parser.RdmSqlNameValidator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class for names validation in the sql layer 
 *
 */
public class RdmSqlLayerNamesValidator {

	private final Collection<IRdmReservedNames> registeredReservedNames = new ArrayList<>();
	
	private final RdmSqlNameValidator namesValidator = new RdmSqlNameValidator();
	
	public RdmSqlLayerNamesValidator() {
		// The table register's reserved names are always consulted first; collections added later
		// through register follow in insertion order.
		register(TablesRegister.getReservedNames());
	}
	
	/**
	 * Check if column name is valid
	 * 
	 * @param columnName name to be verified
	 * @return true if name is valid
	 */
	public boolean isValidColumnName(String columnName) {
		// The first collection that rejects the name ends the check; only a name no collection
		// reserves reaches the syntax check of RdmSqlNameValidator.
		for (IRdmReservedNames rn: registeredReservedNames) {
			if (!rn.isValidColumnName(columnName)) {
				return false;
			}
		}
		
		return namesValidator.validateName(columnName);
	}

	/**
	 * Register new collection of reserved names
	 * 
	 * @param reservedNames collection of reserved names 
	 */
	public void register(IRdmReservedNames reservedNames) {
		// Nothing filters duplicates, so a collection registered twice is simply consulted twice.
		registeredReservedNames.add(reservedNames);
	}
	
	/**
	 * Check is table name is valid
	 * 
	 * @param tableName name to be verified
	 * @return true if name is valid
	 */
	public boolean isValidTableName(String tableName) {
		for (IRdmReservedNames rn: registeredReservedNames) {
			if (!rn.isValidTableName(tableName)) {
				return false;
			}
		}
		
		return namesValidator.validateName(tableName);		
	}
}
