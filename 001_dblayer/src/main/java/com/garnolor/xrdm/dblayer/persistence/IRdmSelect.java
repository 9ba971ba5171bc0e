/*
 * Describes a query that can be run in several ways: as a full list, as a result set closed by the
 * caller, through a row adapter or row processor, as a count, or as an insert into another table.
 * Filters are created on the select and read back with getFilter. Generated columns such as row
 * number or history bounds are named by RdmGeneratedColumnNames and fetched through
 * getGeneratedColumn.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xstandalone.commons.sql.IRdmProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface IRdmSelect {

    public static interface IRdmSelectRowProcessor {
        boolean process(IRdmRow row);
    }

    public static interface IRdmGenericResultSet<T> {
        public void close();

        public T next();
    }

    public static interface IRdmResultSet extends IRdmGenericResultSet<IRdmRow> {
    }

    /**
     * Each constant carries a short SQL alias that toString returns instead of the constant name;
     * for example ROWID_COLUMN prints as r and EDIT_STATE as aceditstate.
     */
    public static enum RdmGeneratedColumnNames {
        EDIT_STATE("aceditstate"), 
        FROM_COLUMN("fromhistory"), 
        TO_COLUMN("tohistory"), 
        ROW_NUMBER("rownumber"), 
        COUNTALL("countall"), 
        COUNTNEW("countnew"), 
        COUNTDELETED("countdeleted"), 
        COUNTEDITED("countedited"), 
        TABLENAME("tablename"), 
        COUNTCHANGED("countchanged"), 
        ROWID_COLUMN("r"), 
        ORDER_COLUMN("orderc"),
        SOURCEID("srcid"),
        VALID("valid"),
        ;
        private final String name;

        private RdmGeneratedColumnNames(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    };

    public static class RdmGeneratedColumnHint {
        private final String name;
        private final RdmColumnType type;

        public String getName() {
            return name;
        }

        public RdmColumnType getType() {
            return type;
        }

        public RdmGeneratedColumnHint(final String name, final RdmColumnType type) {
            this.name = name;
            this.type = type;
        }
    }

    public static interface IRdmResultSetRowAdapter<T> {
        T adapt(IRdmRow row);
    }

    /**
     * One typed value attached to a query; note the constructor takes the type first and the value
     * second.
     */
    public static class RdmSelectParameter {
        private final RdmColumnType type;
        private final Object value;

        public RdmSelectParameter(final RdmColumnType type, final Object value) {
            this.type = type;
            this.value = value;
        }

        public RdmColumnType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Reads the varargs as value-type pairs, value first, the reverse of the constructor
         * order. For example, parameters(42, tA, "x", tB) yields two parameters, (tA, 42) and (tB,
         * "x"). A null or empty input gives an empty list. An odd count throws
         * ArrayIndexOutOfBoundsException when it reads values[i + 1], and a non-RdmColumnType in a
         * type slot throws ClassCastException.
         */
        public static List<RdmSelectParameter> parameters(final Object... values) {
            final ArrayList<RdmSelectParameter> parameters = new ArrayList<>();
            if (values == null || values.length == 0)
                return parameters;
            for (int i = 0; i < values.length; i += 2) {
                final Object value = values[i];
                final RdmColumnType type = (RdmColumnType) values[i + 1];
                parameters.add(new RdmSelectParameter(type, value));
            }
            return parameters;
        }
    }

    public List<IRdmRow> select();

    /**
     * Unlike select, this returns a result set whose rows are read one by one with next, and the
     * caller is responsible for calling close.
     */
    public IRdmResultSet selectBig();

    public <T> IRdmGenericResultSet<T> selectBig(IRdmResultSetRowAdapter<T> adapter);

    public void selectBig(IRdmSelectRowProcessor processor);

    public List<IRdmRow> select(long[] outCount, IRdmProgressMonitor monitoring);

    public long count();

    public int insertIntoTable(IRdmPhysicalTable table, IRdmTableNaturalColumn[] selectColumns, IRdmTableNaturalColumn[] insertColumns, boolean distinct,
            Optional<IRdmTableNaturalColumn[]> insertKeyColumnsInsertOnlyNonExistingWhenSet);

    public RdmFilterDefinition createFilter(int offset, int limit);

    public RdmFilterDefinition createFilter();

    public RdmFilterDefinition getFilter();

    public RdmFilterDefinition createDirectSqlFilter();

    public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name);
}
