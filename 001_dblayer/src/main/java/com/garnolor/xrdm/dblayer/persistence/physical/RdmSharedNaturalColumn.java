/*
 * Immutable holder of a column name, type and optional database size fixed at construction. It
 * carries no SQL name and implements no column interface.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

public class RdmSharedNaturalColumn {
	private final String name;
	private final RdmColumnType type;
	/**
	 * Boxed, so it can hold null for a column with no size.
	 */
	private final Integer dbSize;

	public String getName() {
		return name;
	}

	public RdmColumnType getType() {
		return type;
	}

	public Integer getDbSize() {
		return dbSize;
	}

	public RdmSharedNaturalColumn(String name, RdmColumnType type, Integer dbSize) {
		super();
		this.name = name;
		this.type = type;
		this.dbSize = dbSize;
	}
	
	
	
}
