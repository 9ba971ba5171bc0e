/*
 * Reserves a fixed list of SQL keywords, such as select, from and merge, as both table and column
 * names. Each word goes into both case-insensitive sets of the parent, so both validity checks
 * return false for it in any letter case.
 */
package com.garnolor.xrdm.dblayer.persistence.names;

/**
 * Collection of reserved table names for Sqls 
 * 
 *
 */
public class RdmSqlReservedNames extends RdmReservedNamesCollection {
	
	public RdmSqlReservedNames() {
		registerName("select");
		registerName("from");
		registerName("where");
		registerName("in");
		registerName("or");
		registerName("and");
		registerName("not");
		registerName("between");
		registerName("like");
		registerName("escape");
		registerName("order");
		registerName("by");
		registerName("cube");
		registerName("group");
		registerName("delete");
		registerName("insert");
		registerName("update");
		registerName("merge");
		registerName("set");
		registerName("loop");
		registerName("cast");
		registerName("values");
	}
	
	private void registerName(String name) {
		registerColumnName(name);
		registerTableName(name);
	}
}
