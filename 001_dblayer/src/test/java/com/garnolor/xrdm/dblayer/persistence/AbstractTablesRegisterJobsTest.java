/*
 * Drives the table register through RdmDataSource and the persistence layer as a caller does, on
 * databases a subclass supplies. It covers generated SQL names, sharing between data sources,
 * rename and drop, temporary tables and name generation. Each connect() builds new registers
 * through registers(), so two calls give two register objects over the same database. The
 * anonymous reporter funnels every fatal and error message into fatal. registerAndDatabaseAgree
 * runs after each test and requires that list to be empty and the register's tables to match the
 * database's. The registers read mayDropTempTables through a supplier, so a test can switch it
 * between calls.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.DataSourcesTablesRegisters;
import com.garnolor.xrdm.dblayer.register.IFatalMessageReporter;
import com.garnolor.xrdm.dblayer.register.RdmDefaultTableDefinitionValidator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.sql.DataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the register that keeps logical names apart from SQL names (TablesRegister), got as
 * a caller gets it, on one database that a subclass hands in. After each test the register's own
 * tables (ts, cs) and the database's tables agree, and nothing was reported as fatal.
 */
abstract class AbstractTablesRegisterJobsTest {

    /**
     * @return the database, the same for every test of the class
     */
    protected abstract DataSource dataSource();

    /**
     * @return another data source on the schema of dataSource()
     */
    protected abstract DataSource sameSchemaDataSource();

    /**
     * @return a data source on another schema (or database)
     */
    protected abstract DataSource otherSchemaDataSource() throws SQLException;

    /**
     * Holds every message the reporter receives. A fatal that comes with a throwable is stored as
     * the message, a space and the throwable's text.
     */
    private final List<String> fatal = new ArrayList<>();

    /**
     * Read through the supplier each time the registers ask for it. temporaryTablesAreMade... sets
     * it to false to check that dropAllTempTables then keeps its tables.
     */
    private boolean mayDropTempTables = true;

    /**
     * Error messages go into the same list as fatal ones, so an error also fails the after-each
     * check.
     */
    private final IFatalMessageReporter reporter = new IFatalMessageReporter() {
        @Override
        public void fatal(String message, Throwable e) {
            fatal.add(message + " " + e);
        }

        @Override
        public void fatal(String message) {
            fatal.add(message);
        }

        @Override
        public void error(String message) {
            fatal.add(message);
        }
    };

    /**
     * The schema comparer and the definition validator are both built on dataSource(), whichever
     * data source is connected later. The lambda defers reading mayDropTempTables until the
     * registers ask for it.
     */
    private DataSourcesTablesRegisters registers() throws SQLException {
        return new DataSourcesTablesRegisters(RdmDataSource.createSchemaComparer(dataSource()), new RdmDefaultTableDefinitionValidator(dataSource()),
                () -> mayDropTempTables);
    }

    /**
     * Takes the register for ds from the given registers.
     * twoDataSourcesOnOneSchemaShareOneRegister relies on this to give data sources on one schema
     * the same register.
     */
    private RdmDataSource connect(DataSourcesTablesRegisters registers, DataSource ds) throws SQLException {
        return new RdmDataSource(ds, registers.getTablesRegister(ds, reporter));
    }

    private RdmDataSource connect() throws SQLException {
        return connect(registers(), dataSource());
    }

    private static IRdmPersistenceLayer layer(RdmDataSource rds) throws SQLException {
        return rds.createPersistenceLayer(new StdOutLogger());
    }

    /**
     * The comparison is between lower-cased sorted sets. It requires that each rtn in ts names a
     * table in the current schema, that no other table exists there, and that ts and cs hold the
     * same tn values.
     */
    @AfterEach
    void registerAndDatabaseAgree() throws SQLException {
        assertEquals(List.of(), fatal);
        assertEquals(query("select rtn from ts"), tablesInDatabase());
        assertEquals(query("select tn from ts"), query("select tn from cs"));
    }

    /**
     * The first column's values of a query, lower-cased.
     */
    private Set<String> query(String sql) throws SQLException {
        // A TreeSet drops duplicates and sorts, so equals compares the contents whatever the row
        // order.
        Set<String> values = new TreeSet<>();
        try (Connection c = dataSource().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1).toLowerCase());
            }
        }
        return values;
    }

    private Set<String> tablesInDatabase() throws SQLException {
        Set<String> names = new TreeSet<>();
        // Only plain tables (type TABLE) in the connection's current schema are listed, so views
        // and other schemas' tables are left out.
        try (Connection c = dataSource().getConnection(); ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), null, new String[] {"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        return names;
    }

    /**
     * A table of a key and a text column whose names are no SQL names, and a column "Amount" (upper
     * case) with an index.
     */
    private static IRdmPhysicalTable oddTable(IRdmPersistenceLayer layer, String name) {
        IRdmPhysicalTable t = layer.createTable(name);
        t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        // date and select are SQL keywords, the next name has spaces and a symbol, and the
        // 150-character name is long. The first test expects all four of these to get generated
        // c-names, while id and Amount keep their own names in lower case.
        t.registerColumn("date", RdmColumnType.STRING, 20);
        t.registerColumn("select", RdmColumnType.STRING, 20);
        t.registerColumn("Unit price (€)", RdmColumnType.INTEGER, null);
        t.registerColumn("x".repeat(150), RdmColumnType.STRING, 20);
        t.registerColumn("Amount", RdmColumnType.INTEGER, null);
        // The index name is the table name with non-word characters removed, lower-cased, plus
        // _amount. For example, "Odd names: group" gives "oddnamesgroup_amount".
        t.createIndex(name.replaceAll("\\W", "").toLowerCase() + "_amount", List.of(t.getColumn("Amount")), false);
        return t;
    }

    private static void insert(IRdmPersistenceLayer layer, IRdmPhysicalTable t, long... ids) throws SQLException {
        IRdmInsertStmt insert = layer.createInsert(t, t.getColumns());
        for (long id : ids) {
            Map<IRdmTableNaturalColumn, Object> row = new HashMap<>();
            for (IRdmTableNaturalColumn c : t.getColumns()) {
                // String columns get the column name's first two characters plus the id, integer
                // columns get the id times three, and other columns get the id itself. For id 2,
                // date gets "da2" and Amount gets 6.
                row.put(c, c.getType() == RdmColumnType.STRING ? c.getName().substring(0, 2) + id : c.getType() == RdmColumnType.INTEGER ? (int) id * 3 : id);
            }
            insert.insert(row);
        }
    }

    /**
     * The rows as "name=value" texts, ordered by the key column "id".
     */
    private static List<String> rows(IRdmPersistenceLayer layer, IRdmPhysicalTable t) {
        IRdmSelect select = layer.createSelect(AbstractLayerJobsTest.selectAll(layer, t));
        select.getFilter().addColumnOrderBy(t.getColumn("id"), false);
        // Each row's name=value entries are sorted before joining, so the text does not depend on
        // the map's iteration order.
        return select.select().stream().map(r -> r.getValues().entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue()).sorted()
                .collect(Collectors.joining(","))).collect(Collectors.toList());
    }

    private static List<String> sqlNames(IRdmPersistenceLayer layer, IRdmPhysicalTable t) {
        // Element 0 is the table's SQL name and the column names follow in getColumns() order. The
        // first test indexes this list by registration order: 1 is id, 2 to 5 the generated names,
        // 6 Amount.
        List<String> names = new ArrayList<>(List.of(layer.adaptTable(t).getSqlName()));
        for (IRdmTableNaturalColumn c : t.getColumns()) {
            names.add(layer.adaptColumn(c).getSqlName());
        }
        return names;
    }

    @Test
    void namesThatAreNoSqlNamesGetGeneratedOnesUnderWhichTheLayerReadsAndWritesAndANewRegisterKeepsThem() throws SQLException {
        IRdmPersistenceLayer layer = layer(connect());
        IRdmPhysicalTable t = oddTable(layer, "Odd names: group");
        // No existing table is reported, so this call creates the table.
        assertFalse(layer.ensureTable(t, null).tableExists());
        List<String> names = sqlNames(layer, t);
        // The table gets a generated t-number name because its logical name is no SQL name.
        assertTrue(names.get(0).matches("t\\d+"), names.toString());
        assertEquals("id", names.get(1));
        assertTrue(names.subList(2, 6).stream().allMatch(n -> n.matches("c\\d+")), names.toString());
        assertEquals("amount", names.get(6));
        insert(layer, t, 1, 2);
        List<String> written = rows(layer, t);
        assertEquals(2, written.size());

        // A table whose logical name is the other's SQL name gets a name of its own; the other stays.
        IRdmPhysicalTable namesake = oddTable(layer, names.get(0));
        layer.ensureTable(namesake, null);
        assertNotEquals(names.get(0), layer.adaptTable(namesake).getSqlName());

        // New registers here, so the names must come back from what the first register stored in
        // the database.
        IRdmPersistenceLayer again = layer(connect());
        IRdmPhysicalTable same = oddTable(again, "Odd names: group");
        IRdmTableDiff diff = again.ensureTable(same, null);
        assertTrue(diff.tableExists());
        // A null report means the definition and the existing table show no difference worth
        // reporting.
        assertNull(DbTablesChecker.createDiffReport("Odd names: group", diff));
        assertEquals(names, sqlNames(again, same));
        assertEquals(written, rows(again, same));
    }

    @Test
    void twoDataSourcesOnOneSchemaShareOneRegister() throws SQLException {
        DataSourcesTablesRegisters registers = registers();
        IRdmPersistenceLayer first = layer(connect(registers, dataSource()));
        // second is on the same schema and other is on a different one, and both come from the
        // same registers as first.
        RdmDataSource second = connect(registers, sameSchemaDataSource());
        RdmDataSource other = connect(registers, otherSchemaDataSource());

        IRdmPhysicalTable t = oddTable(first, "Shared: table");
        first.ensureTable(t, null);
        insert(first, t, 7);
        // second finds the table without ever ensuring it, through the register it shares with
        // first.
        assertNotNull(second.getTable("Shared: table"));
        IRdmPersistenceLayer secondLayer = layer(second);
        IRdmPhysicalTable seen = oddTable(secondLayer, "Shared: table");
        assertTrue(secondLayer.ensureTable(seen, null).tableExists());
        assertEquals(rows(first, t), rows(secondLayer, seen));
        // other is on another schema, so its register does not know the table.
        assertNull(other.getTable("Shared: table"));
    }

    @Test
    void renameDropAndDropByPrefixTakeTheRightTablesAndTheRegisterFollows() throws SQLException {
        RdmDataSource rds = connect();
        IRdmPersistenceLayer layer = layer(rds);
        IRdmPhysicalTable dropped = oddTable(layer, "Drop: me");
        layer.ensureTable(dropped, null);
        // namesake's logical name is dropped's SQL name. Dropping dropped must remove only the
        // table that has that SQL name, and namesake with its one row must stay.
        IRdmPhysicalTable namesake = oddTable(layer, layer.adaptTable(dropped).getSqlName());
        layer.ensureTable(namesake, null);
        insert(layer, namesake, 1);
        List<IRdmPhysicalTable> prefixed = new ArrayList<>();
        for (String name : List.of("Prefix: a", "PREFIX: b", "prefix_c")) {
            prefixed.add(oddTable(layer, name));
            layer.ensureTable(prefixed.get(prefixed.size() - 1), null);
        }

        layer.dropTable(dropped);
        assertNull(rds.getTable("Drop: me"));
        assertNotNull(rds.getTable(namesake.getName()));

        rds.renameTable(namesake, new PhysicalDbTableInfo<>("Renamed: table", List.of(), List.of()));
        assertNull(rds.getTable(namesake.getName()));
        IRdmPhysicalTable renamed = oddTable(layer, "Renamed: table");
        assertTrue(layer.ensureTable(renamed, null).tableExists());
        assertEquals(1, rows(layer, renamed).size());
        // "RENAMED: TABLE" differs from the existing "Renamed: table" only in case, yet the rename
        // is refused because the target exists, and prefix_c keeps its name.
        SQLException taken = assertThrows(SQLException.class,
                () -> rds.renameTable(prefixed.get(2), new PhysicalDbTableInfo<>("RENAMED: TABLE", List.of(), List.of())));
        assertTrue(taken.getMessage().endsWith("because the target table already exists."));
        assertNotNull(rds.getTable("prefix_c"));

        // The prefix removes "Prefix: a" and "PREFIX: b" whatever their case, but not "prefix_c",
        // which has no colon.
        layer.dropTables("prefix:");
        assertNull(rds.getTable("Prefix: a"));
        assertNull(rds.getTable("PREFIX: b"));
        assertNotNull(rds.getTable("prefix_c"));
        assertTrue(query("select tn from ts").containsAll(List.of("renamed: table", "prefix_c")));
    }

    @Test
    void temporaryTablesAreMadeAndDroppedButTheExcludedOnesWherePermitted() throws SQLException {
        RdmDataSource rds = connect();
        IRdmPersistenceLayer layer = layer(rds);
        IRdmPhysicalTable ensured = oddTable(layer, "ids 1");
        layer.ensureTmpTable(ensured, null);
        insert(layer, ensured, 4, 5);
        assertEquals(2, rows(layer, ensured).size());
        IRdmPhysicalTable disposed = oddTable(layer, "ids 2");
        layer.ensureTmpTable(disposed, null);
        // createTmpTable on the data source returns its own table object, and the next line reads
        // that object's SQL name through the layer.
        IRdmPhysicalTable created = rds.createTmpTable(oddTable(layer, "ids 3"));
        List<String> sqlNames = List.of(ensured, disposed, created).stream().map(t -> layer.adaptTable(t).getSqlName()).collect(Collectors.toList());
        // A set of size three shows that the three temporary tables got distinct SQL names.
        assertEquals(3, new TreeSet<>(sqlNames).size());
        assertTrue(tablesInDatabase().containsAll(sqlNames));
        assertTrue(sqlNames.stream().allMatch(n -> n.matches("t\\d+")), sqlNames.toString());

        layer.dropTable(disposed);
        assertFalse(tablesInDatabase().contains(sqlNames.get(1)));

        // With the supplier answering false, dropAllTempTables leaves both remaining temporary
        // tables in place.
        mayDropTempTables = false;
        rds.dropAllTempTables(Set.of());
        assertTrue(tablesInDatabase().containsAll(List.of(sqlNames.get(0), sqlNames.get(2))));

        mayDropTempTables = true;
        // Now that dropping is permitted, every temporary table except the excluded logical name
        // goes. ensured's table is dropped, and created's table stays until it is dropped
        // directly.
        rds.dropAllTempTables(Set.of(created.getName()));
        assertFalse(tablesInDatabase().contains(sqlNames.get(0)));
        assertTrue(tablesInDatabase().contains(sqlNames.get(2)));
        layer.dropTable(created);
        assertFalse(tablesInDatabase().contains(sqlNames.get(2)));
    }

    @Test
    void generateValidSqlNameGivesANameTheValidatorAndTheDatabaseAcceptAndThatIsNotInUse() throws SQLException {
        RdmDataSource rds = connect();
        // taken holds the names "oa" through "om", 13 in all.
        Set<String> taken = IntStream.rangeClosed('a', 'm').mapToObj(c -> "o" + (char) c).collect(Collectors.toSet());
        // "on" passes the validator, the database refuses it.
        assertEquals("aoa", rds.generateValidSqlName("o", taken, Set.of()));
        assertEquals("aob", rds.generateValidSqlName("o", taken, Set.of("AOA")));
        assertEquals("amounta", rds.generateValidSqlName("amount", Set.of(), Set.of()));
        // The expected result shows a 300-character base cut down to five x's between the added
        // letters.
        assertEquals("axxxxxa", rds.generateValidSqlName("x".repeat(300), Set.of(), Set.of()));
    }
}
