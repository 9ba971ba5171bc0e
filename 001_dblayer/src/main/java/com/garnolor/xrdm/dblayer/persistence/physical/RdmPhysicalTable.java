/*
 * Abstract base that holds one physical table handle, either given directly or created by the
 * persistence layer from a table name. getPhysicalDbTableInfo converts the table's columns and
 * primary-key columns into alterer-model columns. Each column is paired with the named item the
 * persistence layer adapts for it, and both lists are bundled with the table name.
 */
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RdmPhysicalTable {

	private final IRdmPersistenceLayer.IRdmPhysicalTable physicalTable;

	protected RdmPhysicalTable(IRdmPersistenceLayer.IRdmPhysicalTable physicalTable) {
		this.physicalTable = physicalTable;
	}

	/**
	 * The persistence layer creates the handle for this name, so the table's columns come from
	 * whatever it builds.
	 */
	protected RdmPhysicalTable(IRdmPersistenceLayer persistenceLayer, String tableName) {
		this.physicalTable = persistenceLayer.createTable(tableName);
	}

	public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
		return physicalTable;
	}
	
	/**
	 * Builds the two lists separately in the table's own order. A primary-key column therefore
	 * appears in both lists and is adapted twice, giving two wrapper objects that are equal by
	 * name.
	 */
	public PhysicalDbTableInfo<RdmColumnType> getPhysicalDbTableInfo(IRdmPersistenceLayer persistenceLayer){
		List<ITableColumn<RdmColumnType>> sqlColumns=new ArrayList<ITableColumn<RdmColumnType>>();		
    	for(IRdmTableNaturalColumn c:getPhysicalTable().getColumns()){    		
    		adaptToITableColumn(sqlColumns, c,persistenceLayer);
    	}
    	
    	Collection<ITableColumn<RdmColumnType>> sqlPkColumns=new ArrayList<ITableColumn<RdmColumnType>>();
    	for(IRdmTableNaturalColumn c:getPhysicalTable().getPkColumns()){    		
    		adaptToITableColumn(sqlPkColumns, c,persistenceLayer);
    	}
    	
    
    	return new PhysicalDbTableInfo<RdmColumnType>(getPhysicalTable().getName(),sqlColumns,sqlPkColumns);
	}

	/**
	 * The wrapper takes its SQL name from the adapted item, while its type and serialization still
	 * come from the original column.
	 */
	private void adaptToITableColumn(Collection<ITableColumn<RdmColumnType>> sqlColumns, IRdmTableNaturalColumn c, IRdmPersistenceLayer persistenceLayer) {
		IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn=persistenceLayer.adaptColumn(c);			    		
		sqlColumns.add(new RdmAlterColumnNaturalColumn(c,adaptColumn));
	}
	
	
}
