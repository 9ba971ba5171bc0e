/*
 * Immutable column description kept per label: its expression type, the caller-supplied name
 * object and the label itself.
 */
package com.garnolor.xrdm.sql.parser;

public class RdmParserColumn {

	private final RdmExprType type;
	private final Object name;
	private final String label;
	
	public RdmExprType getType() {
		return type;
	}

	public Object getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public RdmParserColumn(RdmExprType type, Object name, String label) {
		this.type = type;
		this.name = name;
		this.label = label;
	}

}
