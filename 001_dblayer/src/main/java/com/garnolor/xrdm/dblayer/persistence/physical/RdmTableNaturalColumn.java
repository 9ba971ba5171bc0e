/*
 * Concrete column with a fixed name, type and size, plus a SQL name that stays mutable and is set
 * later through setSqlName. Serializers come from the column type, and values are wrapped with
 * this column as their owner. Equality is by name against any column implementation, so it matches
 * wrappers of the same name.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.shared.sql.SerializerFormat;

public class RdmTableNaturalColumn implements IRdmTableNaturalColumn, IRdmSqlBuilder.IRdmSqlBuilderNamedItem {
	private final String name;
	/**
	 * Not set by the constructor, so it is null until setSqlName runs, and toString then prints
	 * null.
	 */
	private String sqlName;
	private final RdmColumnType type;
	private final Integer dbSizeType;
	
	public RdmTableNaturalColumn(String name, RdmColumnType type, Integer dbSize) {
		this.name = name;
		this.type = type;
		this.dbSizeType = dbSize;
	}
	
	@Override
	public RdmColumnType getType() {
		return type;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof IRdmTableNaturalColumn)) return false;
		IRdmTableNaturalColumn tc=(IRdmTableNaturalColumn)obj;
		// A column with a null name equals nothing, not even itself.
		return (name!=null && name.equals(tc.getName()));
	}
	
	@Override
	public int hashCode() {
		// Needs a non-null name, unlike equals, which tolerates one.
		return name.hashCode();
	}
	
	@Override
	public RdmColumnValue createValue(Object value) {
		// Binds the value to this column and passes null as the third argument.
		return new RdmColumnValue(this, value, null);
	}

	@Override
	public String toString() {
		return "n:'"+name+"':s:'"+sqlName+"':type:"+type;
	}
	
	@Override
	public String getSqlName() {
		return sqlName;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Integer getDbSizeType() {
		return dbSizeType;
	}

	@Override
	public IStringSerializer createSerializer(RdmSerializerType serializerType, SerializerFormat format) {
		// Columns of the same type get whatever that type returns for these arguments.
		return type.getSerializer(serializerType, format);
	}

	@Override
	public void setSqlName(String sqlName) {
		this.sqlName=sqlName;
	}
	
}
