package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmMNReferencesType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/**
 * The layer's jobs on one database, which a subclass hands in as a DataSource. Each test gets its
 * layer as a caller does and works on tables of its own.
 */
abstract class AbstractLayerJobsTest {

    /**
     * @return the database, the same for every test of the class
     */
    protected abstract DataSource dataSource();

    protected abstract RdmDatabaseType expectedType();

    protected abstract Class<? extends IRdmPersistenceLayer> expectedLayer();

    /**
     * @return the layer the tests work through: by default the one RdmDataSource detects; a
     *         stand-in database supplies the layer of the dialect it stands in for
     */
    protected IRdmPersistenceLayer layer() throws SQLException {
        return new RdmDataSource(dataSource(), new TablesDbRegister(dataSource())).createPersistenceLayer(new StdOutLogger());
    }

    /**
     * @return the names of the tests whose dialect SQL the database refuses; they are skipped
     */
    protected Set<String> unsupportedJobs() {
        return Set.of();
    }

    @BeforeEach
    void skipUnsupportedJob(TestInfo test) {
        assumeFalse(unsupportedJobs().contains(test.getTestMethod().get().getName()), "the database refuses this job's dialect SQL");
    }

    /**
     * Runs SQL of a test's own, ignoring a failure when asked to (e.g. dropping a table that is not
     * there).
     */
    protected void execute(String sql, boolean ignoreFailure) throws SQLException {
        try (Connection c = dataSource().getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            if (!ignoreFailure) {
                throw e;
            }
        }
    }

    /**
     * The definition of a table of a key column and a column of every other RdmColumnType, named
     * after its type, with an index on the STRING column.
     */
    protected static IRdmPhysicalTable allTypesTable(IRdmPersistenceLayer layer, String name) {
        IRdmPhysicalTable t = layer.createTable(name);
        t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        for (RdmColumnType type : RdmColumnType.values()) {
            if (type != RdmColumnType.LONG_INTEGER) {
                t.registerColumn("c_" + type.name().toLowerCase(), type, type == RdmColumnType.STRING ? 40 : null);
            }
        }
        t.createIndex(name + "_string", List.of(t.getColumn("c_string")), false);
        return t;
    }

    /**
     * A row of the all-types table with a value of each type.
     */
    private static Map<IRdmTableNaturalColumn, Object> row(IRdmPhysicalTable t, long id) {
        Map<RdmColumnType, Object> values = Map.ofEntries(Map.entry(RdmColumnType.LONG_INTEGER, id),
                Map.entry(RdmColumnType.CASE_SENSITIVE_STRING, new CaseCapableString("Aa" + id, false)),
                Map.entry(RdmColumnType.CASE_INSENSITIVE_STRING, new CaseCapableString("Bb" + id, true)),
                Map.entry(RdmColumnType.STRING, "s" + id), Map.entry(RdmColumnType.INTEGER, (int) id * 7),
                Map.entry(RdmColumnType.DATETIME, new Timestamp(1_700_000_000_000L + id)), Map.entry(RdmColumnType.BOOLEAN, id % 2 == 0),
                Map.entry(RdmColumnType.LONGTEXT, "long".repeat(2000) + id),
                Map.entry(RdmColumnType.BIG_INTEGER, new BigInteger("123456789012345678901234567890").add(BigInteger.valueOf(id))),
                Map.entry(RdmColumnType.MNREFERENCES, "1;" + id), Map.entry(RdmColumnType.IDS_MNREFERENCES, new RdmMNReferencesType(List.of(3L, id))),
                Map.entry(RdmColumnType.FLOAT, new BigDecimal("2.5").add(BigDecimal.valueOf(id))), Map.entry(RdmColumnType.BLOB, new byte[] {1, 2, (byte) id}));
        Map<IRdmTableNaturalColumn, Object> row = new HashMap<>();
        for (IRdmTableNaturalColumn c : t.getColumns()) {
            row.put(c, values.get(c.getType()));
        }
        return row;
    }

    /**
     * A value as text, so that values of every type compare with equals.
     */
    private static String text(Object value) {
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : value instanceof Date ? "t" + ((Date) value).getTime() : String.valueOf(value);
    }

    private static Map<String, String> texts(Map<IRdmTableNaturalColumn, Object> row) {
        return row.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(), e -> text(e.getValue())));
    }

    /**
     * select c1, c2, ... from t, through a select builder.
     */
    private static IRdmSqlSelectBuilder selectAll(IRdmStatements statements, IRdmPhysicalTable t) {
        IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
        String separator = "select ";
        for (IRdmTableNaturalColumn c : t.getColumns()) {
            b.append(separator).append(b.registerColumn(c));
            separator = ", ";
        }
        b.append(" from ").append(t);
        return b;
    }

    @Test
    void connectDetectsTheDatabaseKindAndMakesItsLayer() throws SQLException {
        assertEquals(expectedType(), new RdmDataSource(dataSource(), new TablesDbRegister(dataSource())).getDbInfo().getDatabaseType());
        assertEquals(expectedLayer(), layer().getClass());
    }

    @Test
    void ensureTableCreatesATableOfEveryTypeWithKeyAndIndexThenReportsNoDifference() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        execute("drop table job_types", true);
        IRdmTableDiff created = layer.ensureTable(allTypesTable(layer, "job_types"), null);
        assertFalse(created.tableExists());

        IRdmTableDiff diff = layer.ensureTable(allTypesTable(layer, "job_types"), null);
        assertTrue(diff.tableExists());
        assertEquals(List.of(), new ArrayList<>(diff.getColumnDiffs()), DbTablesChecker.createDiffReport("job_types", diff));
        assertNull(DbTablesChecker.createDiffReport("job_types", diff));

        try (Connection c = dataSource().getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            String table = md.storesUpperCaseIdentifiers() ? "JOB_TYPES" : "job_types";
            assertEquals(List.of("id"), names(md.getPrimaryKeys(null, null, table), "COLUMN_NAME"));
            assertTrue(names(md.getIndexInfo(null, null, table, false, false), "INDEX_NAME").contains("job_types_string"));
        }
    }

    private static List<String> names(ResultSet rs, String column) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(String.valueOf(rs.getString(column)).toLowerCase());
        }
        rs.close();
        return names;
    }

    @Test
    void aTableThatLacksAColumnGivesADiffAndAReport() throws SQLException {
        execute("drop table job_lacking", true);
        execute("create table job_lacking (id integer not null, primary key (id))", false);
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = layer.createTable("job_lacking");
        t.registerColumn("id", RdmColumnType.INTEGER, null, true, true);
        t.registerColumn("name", RdmColumnType.STRING, 40);

        IRdmTableDiff diff = layer.ensureTable(t, null);
        assertTrue(diff.tableExists());
        assertEquals(List.of("name"), diff.getMissingColumns().stream().map(IRdmTableNaturalColumn::getName).collect(Collectors.toList()));
        assertEquals("Error ensuring table job_lacking (model has changed?)\nFollowing columns were not found in the DB: name",
                DbTablesChecker.createDiffReport("job_lacking", diff));
    }

    @Test
    void insertsRowsOneAtATimeAndInABatchWithAValueOfEveryType() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        execute("drop table job_insert", true);
        IRdmPhysicalTable t = allTypesTable(layer, "job_insert");
        layer.ensureTable(t, null);
        IRdmInsertStmt single = layer.createInsert(t, t.getColumns());
        single.insert(row(t, 1));
        single.insert(row(t, 2));
        IRdmBatchInsertStmt batch = layer.createInsert(t, t.getColumns(), 2);
        for (long id = 3; id <= 5; id++) {
            batch.insert(row(t, id));
        }
        batch.close();

        IRdmSelect select = layer.createSelect(selectAll(layer, t));
        select.getFilter().addColumnOrderBy(t.getColumn("id"), false);
        List<Map<String, String>> read = select.select().stream().map(r -> texts(r.getValues())).collect(Collectors.toList());
        List<Map<String, String>> written = new ArrayList<>();
        for (long id = 1; id <= 5; id++) {
            written.add(texts(row(t, id)));
        }
        assertEquals(written, read);
    }

    @Test
    void selectsThroughABuilderWithAConditionAnOrderAndAPageAndCounts() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        execute("drop table job_select", true);
        IRdmPhysicalTable t = layer.createTable("job_select");
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn name = t.registerColumn("name", RdmColumnType.STRING, 20);
        layer.ensureTable(t, null);
        IRdmBatchInsertStmt insert = layer.createInsert(t, t.getColumns(), 10);
        for (long i = 1; i <= 6; i++) {
            insert.insert(Map.of(id, i, name, i % 2 == 0 ? "even" : "odd"));
        }
        insert.close();

        IRdmSelect select = layer.createSelect(selectAll(layer, t));
        RdmFilterDefinition filter = select.createFilter(1, 2);
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(name), filter.createLiteralExpression("even", RdmColumnType.STRING)));
        filter.addColumnOrderBy(id, true);
        Function<IRdmRow, String> text = r -> r.getLong(id) + r.getString(name);
        assertEquals(List.of("4even", "2even"), select.select().stream().map(text).collect(Collectors.toList()));
        assertEquals(3, select.count());
        assertEquals(6, layer.createSelect(selectAll(layer, t)).count());
    }

    private static final Timestamp DAY_2 = Timestamp.valueOf("2024-01-02 03:04:05");

    /**
     * A table of rows 1, 2, 3 named a, b, c, dated 2024-01-02, 2024-03-03 and 2024-01-01 at 03:04:05.
     */
    private IRdmPhysicalTable datedTable(IRdmPersistenceLayer layer, String name) throws SQLException {
        execute("drop table " + name, true);
        IRdmPhysicalTable t = layer.createTable(name);
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn text = t.registerColumn("name", RdmColumnType.STRING, 20);
        IRdmTableNaturalColumn d = t.registerColumn("d", RdmColumnType.DATETIME, null);
        layer.ensureTable(t, null);
        IRdmBatchInsertStmt insert = layer.createInsert(t, t.getColumns(), 10);
        insert.insert(Map.of(id, 1L, text, "a", d, DAY_2));
        insert.insert(Map.of(id, 2L, text, "b", d, Timestamp.valueOf("2024-03-03 03:04:05")));
        insert.insert(Map.of(id, 3L, text, "c", d, Timestamp.valueOf("2024-01-01 03:04:05")));
        insert.close();
        return t;
    }

    /**
     * select id, (expression) as x from t where ..., through a select builder: the expression and
     * the condition are written by the given appenders; gives x of each row in the order of id, as
     * text.
     */
    private static List<String> selectExpression(IRdmPersistenceLayer layer, IRdmPhysicalTable t, Consumer<IRdmSqlSelectBuilder> expression,
            Consumer<IRdmSqlSelectBuilder> condition) {
        IRdmSqlSelectBuilder b = layer.createSqlSelectBuilder();
        IRdmTableNaturalColumn x = b.generateNonExistingColumns("x", RdmColumnType.STRING)[0];
        b.append("select ").append(b.registerColumn(t.getColumn("id"))).append(", ");
        expression.accept(b);
        b.append(" as ").append(b.registerColumn(x)).append(" from ").append(t).append(" where ");
        condition.accept(b);
        IRdmSelect select = layer.createSelect(b);
        select.getFilter().addColumnOrderBy(t.getColumn("id"), false);
        return select.select().stream().map(r -> String.valueOf(r.getValue(x))).collect(Collectors.toList());
    }

    @Test
    void selectsByADateLiteralAndWritesADateAsText() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = datedTable(layer, "job_date_literal");
        IRdmTableNaturalColumn d = t.getColumn("d");
        List<String> read = selectExpression(layer, t, b -> layer.appendToString(b, RdmColumnType.DATETIME, b.createBuilder().append(d)), b -> {
            b.append(d).append(" = ");
            layer.appendDateLiteral(b, DAY_2, d, b.getParameters());
        });
        assertEquals(1, read.size(), read.toString());
        assertTrue(read.get(0).startsWith("2024-01-02 03:04:05"), read.get(0));
    }

    @Test
    void selectsByDatesShiftedByIncrementsOfDaysAndMonths() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = datedTable(layer, "job_date_increment");
        IRdmTableNaturalColumn d = t.getColumn("d");
        String column = layer.createSqlBuilder().append(d).getText();
        List<String> read = selectExpression(layer, t, b -> b.append(t.getColumn("name")), b -> {
            layer.appendDateIncrement(b, column, 1, RdmDateTimeUnit.DAY);
            b.append(" = ? or ");
            b.registerParameter(RdmColumnType.DATETIME, Timestamp.valueOf("2024-01-03 03:04:05"));
            layer.appendDateIncrement(b, column, -2, RdmDateTimeUnit.MONTH);
            b.append(" = ?");
            b.registerParameter(RdmColumnType.DATETIME, Timestamp.valueOf("2024-01-03 03:04:05"));
        });
        assertEquals(List.of("a", "b"), read);
    }

    @Test
    void concatenatesTextWithNumbersWrittenAsText() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = datedTable(layer, "job_concat");
        List<String> read = selectExpression(layer, t, b -> {
            IRdmSqlBuilder number = b.createBuilder();
            layer.appendToString(number, RdmColumnType.LONG_INTEGER, b.createBuilder().append(t.getColumn("id")));
            layer.appendStringConcatantion(b, b.createBuilder().append(t.getColumn("name")), number);
        }, b -> b.append("1 = 1"));
        assertEquals(List.of("a1", "b2", "c3"), read.stream().map(s -> s.replace(" ", "")).collect(Collectors.toList()));
    }

    @Test
    void aTransactionKeepsItsRowsOnCommitAndUndoesThemOnRollbackAndDisposesWhatItHolds() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        execute("drop table job_tx", true);
        IRdmPhysicalTable t = layer.createTable("job_tx");
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        layer.ensureTable(t, null);
        int[] disposed = {0};
        IRdmTransaction.IRdmDisposable resource = new IRdmTransaction.IRdmDisposable() {
            @Override
            public void dispose() {
                disposed[0]++;
            }

            @Override
            public void register(IRdmTransaction.IRdmDisposedListener listener) {
            }
        };

        IRdmTransaction committed = layer.createTransaction();
        committed.registerDisposable(resource);
        committed.createInsert(t, t.getColumns()).insert(Map.of(id, 1L));
        committed.createInsert(t, t.getColumns()).insert(Map.of(id, 2L));
        assertEquals(2, committed.createSelect(selectAll(committed, t)).count());
        committed.finish(true);
        assertEquals(1, disposed[0]);

        IRdmTransaction undone = layer.createTransaction();
        undone.registerDisposable(resource);
        undone.createInsert(t, t.getColumns()).insert(Map.of(id, 3L));
        undone.createDelete(t, id).delete(1L);
        assertEquals(2, undone.createSelect(selectAll(undone, t)).count());
        undone.finish(false);
        assertEquals(2, disposed[0]);

        assertEquals(List.of(1L, 2L), layer.createSelect(selectAll(layer, t)).select().stream().map(r -> r.getLong(id)).sorted().collect(Collectors.toList()));
    }
}
