/*
 * Pairs a column with whether it allows nulls. Name and type are read through the wrapped column,
 * which must be non-null for those calls.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

public class RdmTableNaturalColumnDescription {
	private final  IRdmTableNaturalColumn column;
	private final boolean nullable;

	public IRdmTableNaturalColumn getColumn() {
		return column;
	}

	public boolean isNullable() {
		return nullable;
	}

	public RdmTableNaturalColumnDescription(IRdmTableNaturalColumn column, boolean nullable) {
		super();
		this.column = column;
		this.nullable = nullable;
	}

	public String getName() {
		return column.getName();
	}

	public RdmColumnType getType() {
		return column.getType();
	}
	
	
}
