/*
 * Checks the SQL text that the SQL Server and Teradata layers build, running both on H2. recording
 * wraps an H2 data source in dynamic proxies so that each connection records every string passed
 * to prepareStatement into prepared. Entries are kept in order, so a test reads the last one right
 * after the call it checks. table creates and fills a four-row table. updateFromItself builds an
 * update whose source is the table itself, expects H2 to refuse it, and returns the text prepared
 * before the failure.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.xrdm.dblayer.persistence.mssql.RdmMsSql2005PersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.persistence.teradata.RdmTeradataPersistenceLayer;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import javax.sql.DataSource;
import org.junit.jupiter.api.Test;

/**
 * What no H2 mode runs of the SQL Server and Teradata layers (update ... from, convert(..., 120),
 * Teradata's update ... from ... set), checked as the SQL text the layer builds: the layers work on
 * H2, whose connections record the statements they prepare.
 */
class DialectSqlTextTest {

    /**
     * Filled by the connection proxies of a test, in the order the statements are prepared.
     */
    private final List<String> prepared = new ArrayList<>();

    /**
     * The H2 database in the mode, with connections that record the SQL they prepare.
     */
    private RdmDataSource recording(String name, String mode) throws SQLException {
        DataSource h2 = TestDatabases.h2(name, mode);
        // Each data source call is forwarded to h2, and only the result of getConnection is
        // wrapped in a recording proxy.
        DataSource ds = proxy(DataSource.class, h2, (p, m, args) -> {
            Connection c = (Connection) call(m, h2, args);
            return m.getName().equals("getConnection") ? proxy(Connection.class, c, (p2, m2, args2) -> {
                // The text is recorded before the real prepare runs, so it is kept even when H2
                // rejects the statement, which updateFromItself depends on.
                if (m2.getName().equals("prepareStatement")) {
                    prepared.add((String) args2[0]);
                }
                return call(m2, c, args2);
            }) : c;
        });
        return new RdmDataSource(ds, new TablesDbRegister(ds));
    }

    private static <T> T proxy(Class<T> type, T target, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(DialectSqlTextTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object call(java.lang.reflect.Method m, Object target, Object[] args) throws Throwable {
        try {
            // Unwraps InvocationTargetException, so callers see the target's own exception, such
            // as an SQLException from H2, not the reflection wrapper.
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A table of ids 1 to 4 named n1 to n4.
     */
    private static IRdmPhysicalTable table(IRdmPersistenceLayer layer, String name) throws SQLException {
        IRdmPhysicalTable t = layer.createTable(name);
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn text = t.registerColumn("name", RdmColumnType.STRING, 20);
        layer.ensureTable(t, null);
        // Inserts ids 1 to 4 with names n1 to n4 through a batch insert. The insert is closed
        // before the table is returned, because the tests then read these rows.
        IRdmBatchInsertStmt insert = layer.createInsert(t, t.getColumns(), 10);
        for (long i = 1; i <= 4; i++) {
            insert.insert(Map.of(id, i, text, "n" + i));
        }
        insert.close();
        return t;
    }

    /**
     * Sets each name from the table itself where the id is 2, and gives the SQL prepared for it,
     * which H2 refuses.
     */
    private String updateFromItself(IRdmStatements statements, IRdmPhysicalTable t) {
        IRdmTableNaturalColumn id = t.getColumn("id");
        IRdmTableNaturalColumn name = t.getColumn("name");
        // The source is a subquery over the table itself. The expected texts show the layer
        // aliasing it n, the alias the where part refers to.
        IRdmSqlBuilder source = statements.createSqlBuilder().append("(select ").append(id).append(", ").append(name).append(" from ").append(t).append(")");
        // The where part joins the table's id to n's and binds 2 as a LONG_INTEGER parameter.
        RdmUpdatePart where = new RdmUpdatePart(statements.createSqlBuilder().append(t).append(".").append(id).append(" = n.").append(id).append(" and n.")
                .append(id).append(" = ?"), IRdmSelect.RdmSelectParameter.parameters(2L, RdmColumnType.LONG_INTEGER));
        IRdmBatchUpdate update = statements.createUpdate(t, new RdmUpdatePart(source), where, List.of(new RdmUpdateColumnsPair(name, name)),
                new IRdmTableNaturalColumn[] {id});
        // H2 refuses the statement when it runs, but the proxy has already recorded it, so the
        // last prepared entry is this update's text.
        assertThrows(RdmSqlException.class, update::execute);
        return prepared.get(prepared.size() - 1);
    }

    @Test
    void sqlServerUpdatesWithASourceByUpdateFromAndWritesDatesAsTextInStyle120() throws SQLException {
        IRdmPersistenceLayer layer = new RdmMsSql2005PersistenceLayer(recording("text_mssql", "MSSQLServer"), new StdOutLogger(), Optional.empty());
        IRdmPhysicalTable t = table(layer, "job_text_mssql");
        // The text must match exactly, including the two spaces the layer writes before where.
        assertEquals("update job_text_mssql set NAME = n.NAME from (select ID, NAME from job_text_mssql) n  where job_text_mssql.ID = n.ID and n.ID = ?",
                updateFromItself(layer, t));

        IRdmSqlBuilder b = layer.createSqlBuilder();
        // A DATETIME value is turned into text with convert in style 120.
        layer.appendToString(b, RdmColumnType.DATETIME, layer.createSqlBuilder().append("d"));
        assertEquals("convert(varchar,d,120)", b.getText());
    }

    @Test
    void teradataPagesWithQualifyAndUpdatesWithASourceByUpdateFromSet() throws SQLException {
        // Teradata's layer runs on H2 in REGULAR mode.
        IRdmPersistenceLayer layer = new RdmTeradataPersistenceLayer(recording("text_teradata", "REGULAR"), new StdOutLogger(), Optional.empty());
        IRdmPhysicalTable t = table(layer, "job_text_teradata");
        IRdmSqlSelectBuilder b = layer.createSqlSelectBuilder();
        b.append("select ").append(b.registerColumn(t.getColumn("id"))).append(" from ").append(t);
        IRdmSelect select = layer.createSelect(b);
        // The ids are ordered descending (4, 3, 2, 1) and the result is 3 and 2. So
        // createFilter(1, 2) skips one row and keeps the next two.
        RdmFilterDefinition filter = select.createFilter(1, 2);
        filter.addColumnOrderBy(t.getColumn("id"), true);
        assertEquals(List.of(3L, 2L), select.select().stream().map(r -> r.getLong(t.getColumn("id"))).collect(Collectors.toList()));
        String paging = prepared.get(prepared.size() - 1);
        // Paging is done with qualify on a row number, with both bounds bound as parameters.
        assertTrue(paging.endsWith(") a qualify r_rownum between ? and ? order by r_rownum"), paging);

        String update = "update job_text_teradata from (select ID, NAME from job_text_teradata) n  set NAME = n.NAME where job_text_teradata.ID = n.ID and n.ID = ?";
        assertEquals(update, updateFromItself(layer, t));
        // The same update built through a transaction must give the same text.
        IRdmTransaction tx = layer.createTransaction();
        assertEquals(update, updateFromItself(tx, t));
        tx.finish(false);
    }
}
