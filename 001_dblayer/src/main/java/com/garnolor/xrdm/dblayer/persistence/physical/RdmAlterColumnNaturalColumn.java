/*
 * Presents a column together with the named item that holds its SQL name as one column for the
 * alterer model. Name, type, size, serializer and value calls go to the column delegate. SQL-name
 * reads and writes go to the named-item delegate. Equality and hashing use only the column name.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.shared.sql.SerializerFormat;

public class RdmAlterColumnNaturalColumn implements ITableColumn<RdmColumnType>, IRdmTableNaturalColumn,IRdmSqlBuilder.IRdmSqlBuilderNamedItem {

	
	/**
	 * Source of name, type, size, serializers and values.
	 */
	private IRdmTableNaturalColumn delegate;
	/**
	 * Holds the SQL name, so setSqlName here changes that item and not the column delegate.
	 */
	private IRdmSqlBuilder.IRdmSqlBuilderNamedItem delegateAsNamedItem;

	public RdmAlterColumnNaturalColumn(IRdmTableNaturalColumn delegate, IRdmSqlBuilder.IRdmSqlBuilderNamedItem delegateAsNamedItem) {
		super();
		this.delegate = delegate;
		this.delegateAsNamedItem = delegateAsNamedItem;
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public RdmColumnType getType() {
		return delegate.getType();
	}

	@Override
	public Integer getDbSizeType() {
		return delegate.getDbSizeType();
	}

	@Override
	public IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format) {
		return delegate.createSerializer(type, format);
	}

	@Override
	public RdmColumnValue createValue(Object value) {
		return delegate.createValue(value);
	}

	/**
	 * Hashes the name alone, which agrees with equals. A null name throws here.
	 */
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IRdmTableNaturalColumn)) {
			return false;
		}
		IRdmTableNaturalColumn oc = (IRdmTableNaturalColumn) obj;
		// Accepts any column implementation, so a wrapper equals the column it wraps when the
		// names match. The other column's name must be non-null.
		return oc.getName().equals(getName());
	}

	@Override
	public String getSqlName() {
		return delegateAsNamedItem.getSqlName();
	}

	@Override
	public void setSqlName(String sqlName) {
		delegateAsNamedItem.setSqlName(sqlName);
	}

	

}
