/*
 * Picks SQL table names. A requested name is lowercased and kept if it proves usable. Otherwise
 * the code generates a name of the form prefix plus counter that neither the database nor the
 * renamed-table predicate reports as taken. Usability is decided first by the validator. When the
 * validator has no answer, the code creates, inspects and queries a throwaway table of that name,
 * then drops it.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Predicate;

import javax.sql.DataSource;

public class RegisterTools {

    private final DataSource dataSource;
    private final IRdmTableDefinitionValidator tableDefinitionValidator;
    private final Predicate<String> renamedTableExists;

    public RegisterTools(DataSource dataSource, IRdmTableDefinitionValidator tableDefinitionValidator, Predicate<String> renamedTableExists) {
        this.dataSource = dataSource;
        this.tableDefinitionValidator = tableDefinitionValidator;
        this.renamedTableExists = renamedTableExists;
    }

    public String createTableName(String name, Connector connector) throws SQLException {
        String lname = name.toLowerCase();

        // Without a connector no validation or uniqueness check is done, and the lowercased name
        // is returned as is; for example 'Orders' becomes 'orders'.
        if (connector == null) {
            return lname;
        }

        if(!tryValidTableName(lname)) {
            lname = createValidSqlNonExistentTableName(connector);
        }

        return lname;
    }

    public boolean tryValidTableName(String tableName) throws SQLException {
        final Boolean checkTableName = this.tableDefinitionValidator.checkTableName(tableName);
        // A definite answer from the validator is final; only null leads to the database probe
        // below.
        if (checkTableName != null) {
            return checkTableName;
        }
        Connector conn = null;
        boolean created = false;
        try {
            // The probe creates a one-column boolean table with that column as primary key. The
            // name counts as valid only if the table then exists, reports a primary key and
            // answers a count query. Any SQLException along the way means the name is invalid.
            DataSource source = DataSourceImpl.create(this.dataSource, null, null);
            conn = Connector.getConnector(source);
            conn.open(true);
            final Table registerTable = new Table(tableName);
            registerTable.addColumn("a", Boolean.class);
            registerTable.setPrimaryKeyColumn("a");
            conn.createTable(registerTable);
            created = true;
            if (conn.tableExists(tableName)) {
                final IDmdTableInfo tableInfo = conn.getTableInfo(tableName);
                if (tableInfo.getPrimaryKey() == null) {
                    return false;
                }
            } else {
                return false;
            }
            try(PreparedStatement ps = conn.prepareStatement("select count(*) from " + tableName)) {
                ps.executeQuery();
            }
        } catch (SQLException e) {
            return false;
        }
        finally {
            // Only a probe table this created is dropped, also after a later failure (an existing
            // table of that name is kept); drop and close errors are ignored.
            try {
                if (created) conn.deleteTable(tableName);
            } catch (Throwable t) {
                //do nothing
            }
            try {
                if (conn != null) conn.close();
            } catch (Throwable t) {
                //do nothing
            }
        }

        return true;
    }

    /**
     * Counts upward from 1, so with t1 and t2 taken the result is t3. Each step may query the
     * database twice.
     */
    public String createValidSqlNonExistentTableName(Connector conn) throws SQLException {
        int i = 1;
        String sqlTableName;
        do {
            sqlTableName = RegisterConstants.SQL_TABLE_NAME_PREFIX + i++;
        } while (sqlTableExists(sqlTableName, conn));
        return sqlTableName;
    }

    public boolean sqlTableExists(String sqlTableName, Connector conn) throws SQLException {
        if (this.renamedTableExists.test(sqlTableName)) {
            return true;
        }

        // Checks the name as given and in upper case, because databases may store unquoted names
        // in either case.
        return conn.tableExists(sqlTableName) || conn.tableExists(sqlTableName.toUpperCase());
    }
}
