/*
 * Describes a table column by its name, type and optional database size, and lets the column
 * supply a serializer for a given serializer type and format and wrap a raw value as a column
 * value.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.shared.sql.SerializerFormat;

public interface IRdmTableNaturalColumn {

	/**
	 * Shared zero-length array for places that need a column array with no columns, so no new
	 * array is allocated each time.
	 */
	IRdmTableNaturalColumn[] EMPTY_ARRAY = new IRdmTableNaturalColumn[0]; 
	
	String getName();

	RdmColumnType getType();
	
	/** Optional database size of the column; may be null. */
	Integer getDbSizeType();
	
	IStringSerializer createSerializer(RdmSerializerType serializerType, SerializerFormat format); 
	RdmColumnValue createValue(Object value);

	
}
