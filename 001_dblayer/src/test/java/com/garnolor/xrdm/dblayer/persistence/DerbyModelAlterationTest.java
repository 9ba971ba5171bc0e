/*
 * Checks the model alterer against a real Derby database, made afresh for each test in its own
 * temporary folder. createOldModel builds and fills customer and orders through the layer. alter
 * defines the new customer, wraps each table's physical info in an EntityAlterConfig and loads one
 * hint that fills town. It then calculates and executes the alteration with the layer's table
 * creator, keeping only the errors. database() reads back each table's columns and rows in schema
 * APP, so a test can compare the whole database before and after.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import com.garnolor.xrdm.model.alterer.AbstractModelAlterer;
import com.garnolor.xrdm.model.alterer.IAlterationMessagesReporter;
import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.xrdm.model.alterer.hints.RdmAlterHints;
import com.garnolor.xrdm.model.alterer.hints.RdmColumnAlterHint;
import com.garnolor.xrdm.model.alterer.hints.RdmEntityAlterHint;
import com.garnolor.xrdm.model.alterer.hints.RdmHintHelper;
import com.garnolor.xrdm.model.alterer.setup.AltererSetup;
import com.garnolor.xrdm.model.alterer.setup.EntityAlterConfig;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A model alteration of 002_alterer run on an embedded Derby database through the layer's table
 * creator, as a caller joins them. The old model: customer (id, name(20), city) and orders (id,
 * amount), with rows. The new one: customer (id, name(60), town filled by a hint, new email), and
 * orders only where a test gives it.
 */
class DerbyModelAlterationTest {

    @TempDir
    Path folder;

    private DataSource dataSource;
    private IRdmPersistenceLayer layer;
    private IRdmPhysicalTable oldCustomer;
    private IRdmPhysicalTable oldOrders;
    /**
     * Holds each problem the alterer reports as an error, with the throwable's text when there is
     * one. Info messages and warnings are dropped.
     */
    private final List<String> errors = new ArrayList<>();

    @BeforeEach
    void createOldModel() throws SQLException {
        dataSource = TestDatabases.derby(folder);
        // The layer is built on a TablesDbRegister over the same data source.
        layer = new RdmDataSource(dataSource, new TablesDbRegister(dataSource)).createPersistenceLayer(new StdOutLogger());
        oldCustomer = layer.createTable("customer");
        oldCustomer.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        oldCustomer.registerColumn("name", RdmColumnType.STRING, 20);
        oldCustomer.registerColumn("city", RdmColumnType.STRING, 30);
        oldOrders = layer.createTable("orders");
        oldOrders.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        oldOrders.registerColumn("amount", RdmColumnType.INTEGER, null);
        layer.ensureTable(oldCustomer, null);
        layer.ensureTable(oldOrders, null);
        IRdmInsertStmt insert = layer.createInsert(oldCustomer, oldCustomer.getColumns());
        for (String row : List.of("1,Ann,Oslo", "2,Bob,Rome")) {
            String[] v = row.split(",");
            // Each text gives id, name and city in that order, and id is parsed to a Long.
            insert.insert(Map.of(oldCustomer.getColumn("id"), Long.valueOf(v[0]), oldCustomer.getColumn("name"), v[1], oldCustomer.getColumn("city"), v[2]));
        }
        // orders gets a single row: id 1, amount 100.
        layer.createInsert(oldOrders, oldOrders.getColumns()).insert(Map.of(oldOrders.getColumn("id"), 1L, oldOrders.getColumn("amount"), 100));
    }

    private EntityAlterConfig<RdmColumnType> entity(IRdmPhysicalTable table) {
        EntityAlterConfig<RdmColumnType> entity = new EntityAlterConfig<>(table.getName());
        // Wraps the table in an empty anonymous subclass of RdmPhysicalTable to get its physical
        // table info from the layer. That info becomes the default table info of an entity named
        // by the table's logical name.
        entity.addDefaultTableInfo(new RdmPhysicalTable(table) {
        }.getPhysicalDbTableInfo(layer));
        return entity;
    }

    /**
     * Alters the database to the new model, town taken from the old model's city by the hint. The
     * old orders entity comes first, so its alteration, when it has one, runs before customer's.
     *
     * @param otherTargets the new model's tables beside customer
     * @return what execute returned
     */
    private boolean alter(RdmColumnAlterHint town, IRdmPhysicalTable... otherTargets) throws SQLException {
        // The new customer widens name to 60, has no city, and adds town and email. It is only
        // defined here; ensureTable is not called.
        IRdmPhysicalTable customer = layer.createTable("customer");
        customer.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        customer.registerColumn("name", RdmColumnType.STRING, 60);
        customer.registerColumn("town", RdmColumnType.STRING, 30);
        customer.registerColumn("email", RdmColumnType.STRING, 40);

        AltererSetup<Integer, RdmColumnType> setup = new AltererSetup<>(1, 2);
        setup.addSourceEntity(entity(oldOrders));
        setup.addSourceEntity(entity(oldCustomer));
        setup.addTargetEntity(entity(customer));
        for (IRdmPhysicalTable t : otherTargets) {
            setup.addTargetEntity(entity(t));
        }
        // The target column is set here, so callers give only the source column or an expression.
        town.setTargetName("town");
        RdmEntityAlterHint hint = new RdmEntityAlterHint();
        hint.setSourceName("customer");
        hint.setTargetName("customer");
        hint.setColumns(new RdmColumnAlterHint[] {town});
        RdmAlterHints file = new RdmAlterHints();
        file.setEntities(new RdmEntityAlterHint[] {hint});
        AlterHintsModel hints = new AlterHintsModel();
        // Copies the single entity hint into the hints model that the setup uses.
        RdmHintHelper.loadHints(file, hints);
        setup.setAlterHints(hints);

        // Both callbacks are left empty, so nothing extra happens before source data is dropped or
        // on dispose.
        AbstractModelAlterer<Integer, RdmColumnType> alterer = new AbstractModelAlterer<>(setup,
                layer.createTableCreator(null, null), true) {
            @Override
            public void aboutToDropSourceData() {
            }

            @Override
            public void dispose() {
            }
        };
        // calculateAlteration runs before execute, whose boolean the tests assert on.
        alterer.calculateAlteration();
        return alterer.execute(new IAlterationMessagesReporter() {
            @Override
            public void info(String entityName, String columnName, String problem) {
            }

            @Override
            public void warning(String entityName, String columnName, String problem, Throwable t) {
            }

            @Override
            public void error(String entityName, String columnName, String problem, Throwable t) {
                errors.add(problem + (t == null ? "" : ": " + t));
            }
        });
    }

    /**
     * @return each table of the database, by its lower-case name, with its columns as "name
     *         type(size)" and its rows ordered by the first column
     */
    private Map<String, List<String>> database() throws SQLException {
        Map<String, List<String>> tables = new TreeMap<>();
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            List<String> names = new ArrayList<>();
            // Derby keeps unquoted names in upper case, so the names are lower-cased for the map
            // and upper-cased again for getColumns.
            try (ResultSet rs = c.getMetaData().getTables(null, "APP", null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME").toLowerCase());
                }
            }
            for (String name : names) {
                List<String> content = new ArrayList<>();
                try (ResultSet rs = c.getMetaData().getColumns(null, "APP", name.toUpperCase(), null)) {
                    while (rs.next()) {
                        content.add(rs.getString("COLUMN_NAME").toLowerCase() + " " + rs.getString("TYPE_NAME").toLowerCase()
                                + "(" + rs.getInt("COLUMN_SIZE") + ")");
                    }
                }
                // The lower-cased name still works here, because unquoted identifiers are folded
                // to upper case. order by 1 makes the row list stable.
                try (ResultSet rs = st.executeQuery("select * from " + name + " order by 1")) {
                    while (rs.next()) {
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // A SQL null comes back as null, and String.join writes it as "null",
                            // which gives rows such as "1,Ann,Oslo,null".
                            row.add(rs.getString(i));
                        }
                        content.add(String.join(",", row));
                    }
                }
                tables.put(name, content);
            }
        }
        return tables;
    }

    @Test
    void alterationCopiesTheRowsIntoTheNewLayoutAndDropsTheDeletedEntity() throws SQLException {
        RdmColumnAlterHint town = new RdmColumnAlterHint();
        // town takes city's values.
        town.setSourceName("city");
        assertTrue(alter(town), errors.toString());

        assertEquals(List.of(), errors);
        // Only customer remains, because orders has no target and is dropped. name is now
        // varchar(60), city's values sit in town, and email is null in both rows.
        assertEquals(Map.of("customer", List.of("id bigint(19)", "name varchar(60)", "town varchar(30)", "email varchar(40)",
                "1,Ann,Oslo,null", "2,Bob,Rome,null")), database());
    }

    /**
     * Orders' amount becomes a long integer, and its copy is done before customer's fails.
     */
    @Test
    void aCopyThatTheDatabaseRefusesRollsBackAndLeavesTheSourcesInPlace() throws SQLException {
        // Taken before the alteration, so the final check covers every table and row.
        Map<String, List<String>> before = database();
        RdmColumnAlterHint town = new RdmColumnAlterHint();
        // The expression calls a function the database does not know, so copying customer's rows
        // fails.
        town.setExpression("no_such_function(city)");
        IRdmPhysicalTable orders = layer.createTable("orders");
        orders.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        // orders is a target too, with amount changed to a long integer, so it gets an alteration
        // of its own that runs before customer's.
        orders.registerColumn("amount", RdmColumnType.LONG_INTEGER, null);
        assertFalse(alter(town, orders));

        assertTrue(errors.stream().anyMatch(e -> e.startsWith("Problem copying table data from table 'customer'")), errors.toString());
        // The database equals the earlier snapshot, so orders' finished copy is undone as well and
        // both sources keep their layout and rows.
        assertEquals(before, database());
    }
}
