package com.garnolor.xrdm.model.alterer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hold information about an extracted DB table
 */
public class PhysicalDbTableInfo<T> {

    private final String name;
    private final List<? extends ITableColumn<T>> columns;
    private final Collection<ITableColumn<T>> pkColumns = new ArrayList<ITableColumn<T>>();
    private ITableCreator.ITableHandle tableHandle;

    /**
     * Primary key columns are copied into this object's own list, so pkColumns must not be null.
     * The column list is kept as passed.
     */
    public PhysicalDbTableInfo(String name, List<? extends ITableColumn<T>> columns, Collection<? extends ITableColumn<T>> pkColumns) {
        super();
        this.name = name;
        this.columns = columns;
        this.pkColumns.addAll(pkColumns);
    }

    /**
     * @return name of the table
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get table columns
     * 
     * @return columns of the table
     */
    public List<? extends ITableColumn<T>> getColumns() {
        return this.columns;
    }

    /**
     * Get columns in the PK
     * @return columns in the PK, empty for no PK
     */
    public Collection<ITableColumn<T>> getPkColumns() {
        // This returns the internal list, so changes made through it alter this table info.
        return pkColumns;
    }

    /**
     * Get handle of the table when it is created
     * 
     * @return table handle
     */
    public ITableCreator.ITableHandle getTableHandle() {
        // Null until a handle is set, for example when the alterer resolves source tables at
        // construction.
        return tableHandle;
    }

    /**
     * Set handle of the table
     * 
     * @param tableHandle the handle to the table
     */
    public void setTableHandle(ITableCreator.ITableHandle tableHandle) {
        this.tableHandle = tableHandle;
    }
}
