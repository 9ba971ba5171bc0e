/*
 * Read access to one result row. Values are looked up either by natural column or by a generated
 * column name, and each typed getter takes the same IRdmTableNaturalColumn key as getValue.
 * getValues exposes the whole row keyed by column, and getSerializedValues returns string pairs
 * for a given serializer type.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmMNReferencesType;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;

import java.util.Date;
import java.util.Map;

public interface IRdmRow {

    Map<IRdmTableNaturalColumn, Object> getValues();

    Map<String, String> getSerializedValues(RdmSerializerType type);

    Object getValue(IRdmTableNaturalColumn column);

    Object getValue(RdmGeneratedColumnNames name);

    Long getLong(IRdmTableNaturalColumn column);

    Integer getInteger(IRdmTableNaturalColumn column);

    Number getNumber(IRdmTableNaturalColumn column);

    Date getDate(IRdmTableNaturalColumn column);

    String getString(IRdmTableNaturalColumn column);

    Double getDouble(IRdmTableNaturalColumn column);

    Boolean getBoolean(IRdmTableNaturalColumn column);

    RdmMNReferencesType getMNValue(IRdmTableNaturalColumn column);

    CaseCapableString getCaseCapableString(IRdmTableNaturalColumn column);
}
