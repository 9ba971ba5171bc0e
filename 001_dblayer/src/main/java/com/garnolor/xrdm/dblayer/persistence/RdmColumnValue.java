/*
 * Pairs a natural table column with a fixed value and an optional value generator. createParameter
 * turns the pair into a select parameter typed by the column, and generate asks the generator for
 * a value within the given transaction.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public class RdmColumnValue {

	private final IRdmTableNaturalColumn naturalColumn;
	private final Object value;
	private IRdmColumnValueGenerator generator;

	public RdmColumnValue(IRdmTableNaturalColumn column, Object value, IRdmColumnValueGenerator generator) {
		super();
		this.naturalColumn = column;
		this.value = value;
		this.generator = generator;
	}

	public IRdmSelect.RdmSelectParameter createParameter() {
		return new IRdmSelect.RdmSelectParameter(getColumn().getType(), getValue());
	}

	public String getName() {
		return naturalColumn.getName();
	}

	public IRdmTableNaturalColumn getColumn() {
		return naturalColumn;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Without a generator this returns null; the stored value is not used as a fallback.
	 */
	public Object generate(IRdmTransaction tran) {
		if (generator == null) {
			return null;
		} else {
			return generator.generate(tran);
		}
	}
}
