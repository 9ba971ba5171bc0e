/*
 * Drives the persistence layer against one real database, supplied by a subclass: table creation
 * and diffs, inserts, selects with filters and pages, updates, deletes, upserts, free SQL, dialect
 * date and text helpers, transactions, debug selects and sequences. Each test drops and recreates
 * its own tables through raw JDBC in `execute`, then works only through the layer, and reads
 * results back as sorted or ordered text so values of every type compare with `equals`. Subclasses
 * pick which tests to skip with `unsupportedJobs`, and `expectedType` selects the per-database
 * expectations where databases differ.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.RdmSequenceCreatorParameters;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.RdmTableColumn;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmMNReferencesType;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;
import java.lang.reflect.Proxy;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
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

    /**
     * The database kind that `RdmDataSource` should detect for `dataSource()`.
     */
    protected abstract RdmDatabaseType expectedType();

    /**
     * The exact layer class that detection should produce; it is compared with `getClass()`, so a
     * subclass of it does not match.
     */
    protected abstract Class<? extends IRdmPersistenceLayer> expectedLayer();

    /**
     * @return the layer the tests work through: by default the one RdmDataSource detects; a
     *         stand-in database supplies the layer of the dialect it stands in for
     */
    protected IRdmPersistenceLayer layer() throws SQLException {
        // A new layer is built on every call, so tests share no layer state; the sequence test
        // relies on this when it calls `reinitialize`.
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
        // `assumeFalse` makes JUnit report the test as skipped, not failed, when its method name
        // is listed.
        assumeFalse(unsupportedJobs().contains(test.getTestMethod().get().getName()), "the database refuses this job's dialect SQL");
    }

    /**
     * Runs SQL of a test's own, ignoring a failure when asked to (e.g. dropping a table that is not
     * there).
     */
    protected void execute(String sql, boolean ignoreFailure) throws SQLException {
        // Each call takes its own connection and closes it. A statement on a database whose
        // connections commit by default is therefore committed before the layer reads.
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
        // The key column is `LONG_INTEGER`, so that type is skipped in the loop and every other
        // type gets exactly one column. Only `STRING` gets a length (40), which also leaves room
        // for the index created after the loop.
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
        // The values are derived from the id so that each row differs. For id 3: `INTEGER` is 21,
        // `BOOLEAN` is false, `STRING` is "s3", `BLOB` is {1, 2, 3}, `FLOAT` is 5.5 and `DATETIME`
        // is 3 ms after the fixed base instant.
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
            // Each column is looked up by its type, so the "id" column takes the `LONG_INTEGER`
            // entry, which is the id itself. A type with no entry would get null.
            row.put(c, values.get(c.getType()));
        }
        return row;
    }

    /**
     * A value as text, so that values of every type compare with equals.
     */
    private static String text(Object value) {
        // Byte arrays compare by content and dates by epoch milliseconds, so a `Timestamp` read
        // back equals the one written even if its text form differs between drivers.
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : value instanceof Date ? "t" + ((Date) value).getTime() : String.valueOf(value);
    }

    private static Map<String, String> texts(Map<IRdmTableNaturalColumn, Object> row) {
        // Keys are column names, so a read row and a written row compare without relying on column
        // object identity.
        return row.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(), e -> text(e.getValue())));
    }

    /**
     * select c1, c2, ... from t, through a select builder.
     */
    static IRdmSqlSelectBuilder selectAll(IRdmStatements statements, IRdmPhysicalTable t) {
        IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
        String separator = "select ";
        for (IRdmTableNaturalColumn c : t.getColumns()) {
            // `registerColumn` binds each select column to its result position, which lets the
            // rows be read by column object later.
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
        // `true` ignores the failure when the table is not there yet, so each run starts from a
        // table that does not exist.
        execute("drop table job_types", true);
        IRdmTableDiff created = layer.ensureTable(allTypesTable(layer, "job_types"), null);
        // The first `ensureTable` finds no table and creates it, so its diff reports that the
        // table did not exist.
        assertFalse(created.tableExists());

        IRdmTableDiff diff = layer.ensureTable(allTypesTable(layer, "job_types"), null);
        assertTrue(diff.tableExists());
        // On the second call the table is there and matches the definition. The report goes in as
        // the assertion message, so a failure shows the differences, and `createDiffReport` gives
        // null when there are none.
        assertEquals(List.of(), new ArrayList<>(diff.getColumnDiffs()), DbTablesChecker.createDiffReport("job_types", diff));
        assertNull(DbTablesChecker.createDiffReport("job_types", diff));

        try (Connection c = dataSource().getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            // Databases that fold unquoted names to upper case store the table as `JOB_TYPES`, and
            // the JDBC metadata lookups need that exact spelling.
            String table = md.storesUpperCaseIdentifiers() ? "JOB_TYPES" : "job_types";
            assertEquals(List.of("id"), names(md.getPrimaryKeys(null, null, table), "COLUMN_NAME"));
            assertTrue(names(md.getIndexInfo(null, null, table, false, false), "INDEX_NAME").contains("job_types_string"));
        }
    }

    private static List<String> names(ResultSet rs, String column) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            // `String.valueOf` turns a null name into "null" instead of throwing, and lower-casing
            // makes names comparable across databases that fold case differently.
            names.add(String.valueOf(rs.getString(column)).toLowerCase());
        }
        rs.close();
        return names;
    }

    @Test
    void aTableThatLacksAColumnGivesADiffAndAReport() throws SQLException {
        execute("drop table job_lacking", true);
        // The table is made by hand without the `name` column, so `ensureTable` has to report a
        // difference and not just create the table.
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
        // With a batch size of 2, rows 3 and 4 are sent together; row 5 is left waiting and is
        // only written by `close`.
        IRdmBatchInsertStmt batch = layer.createInsert(t, t.getColumns(), 2);
        for (long id = 3; id <= 5; id++) {
            batch.insert(row(t, id));
        }
        batch.close();

        IRdmSelect select = layer.createSelect(selectAll(layer, t));
        // Passing `false` here orders the rows ascending by id; the select test below uses `true`
        // and gets them in descending order.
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
        // Rows 1–6 are written with ids 2, 4 and 6 as "even". In descending order the matching
        // rows are 6, 4, 2, and a page of `createFilter(1, 2)` skips one row and keeps two, giving
        // 4 and 2.
        RdmFilterDefinition filter = select.createFilter(1, 2);
        filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(name), filter.createLiteralExpression("even", RdmColumnType.STRING)));
        filter.addColumnOrderBy(id, true);
        Function<IRdmRow, String> text = r -> r.getLong(id) + r.getString(name);
        assertEquals(List.of("4even", "2even"), select.select().stream().map(text).collect(Collectors.toList()));
        // `count` applies the condition but not the page: all 3 even rows are counted, not the 2
        // on the page.
        assertEquals(3, select.count());
        // A new select with no filter counts all six rows.
        assertEquals(6, layer.createSelect(selectAll(layer, t)).count());
    }

    /**
     * The date of row 1, used both as data and as the literal that the date-literal test looks
     * for.
     */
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
        // `x` is a result column that exists only in the select; its type `STRING` says how its
        // value is read.
        IRdmTableNaturalColumn x = b.generateNonExistingColumns("x", RdmColumnType.STRING)[0];
        b.append("select ").append(b.registerColumn(t.getColumn("id"))).append(", ");
        expression.accept(b);
        b.append(" as ").append(b.registerColumn(x)).append(" from ").append(t).append(" where ");
        condition.accept(b);
        IRdmSelect select = layer.createSelect(b);
        select.getFilter().addColumnOrderBy(t.getColumn("id"), false);
        // `String.valueOf` keeps a null value as "null", so a missing value still shows up in the
        // list.
        return select.select().stream().map(r -> String.valueOf(r.getValue(x))).collect(Collectors.toList());
    }

    @Test
    void selectsByADateLiteralAndWritesADateAsText() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = datedTable(layer, "job_date_literal");
        IRdmTableNaturalColumn d = t.getColumn("d");
        // The date column is written as text by the dialect. Only row 1 equals the literal, and
        // the text is checked with `startsWith` because some databases append fractional seconds.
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
        // The column reference is rendered once to SQL text, because `appendDateIncrement` takes a
        // string, not a column.
        String column = layer.createSqlBuilder().append(d).getText();
        // Each `?` is followed by the `registerParameter` call for it, so parameters are bound in
        // the same order as their placeholders.
        List<String> read = selectExpression(layer, t, b -> b.append(t.getColumn("name")), b -> {
            layer.appendDateIncrement(b, column, 1, RdmDateTimeUnit.DAY);
            b.append(" = ? or ");
            b.registerParameter(RdmColumnType.DATETIME, Timestamp.valueOf("2024-01-03 03:04:05"));
            layer.appendDateIncrement(b, column, -2, RdmDateTimeUnit.MONTH);
            b.append(" = ?");
            b.registerParameter(RdmColumnType.DATETIME, Timestamp.valueOf("2024-01-03 03:04:05"));
        });
        // Only rows a and b match. a's date (2024-01-02) plus one day is 2024-01-03, and b's
        // (2024-03-03) minus two months is 2024-01-03. c's 2024-01-01 plus one day is 2024-01-02,
        // which does not match.
        assertEquals(List.of("a", "b"), read);
    }

    @Test
    void concatenatesTextWithNumbersWrittenAsText() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = datedTable(layer, "job_concat");
        List<String> read = selectExpression(layer, t, b -> {
            IRdmSqlBuilder number = b.createBuilder();
            // The id is turned into text first, because the concatenation helper is only given
            // text operands.
            layer.appendToString(number, RdmColumnType.LONG_INTEGER, b.createBuilder().append(t.getColumn("id")));
            layer.appendStringConcatantion(b, b.createBuilder().append(t.getColumn("name")), number);
        }, b -> b.append("1 = 1"));
        // Spaces are removed because some databases pad a number converted to text; a name plus
        // id, such as "a" and 1, must give "a1".
        assertEquals(List.of("a1", "b2", "c3"), read.stream().map(s -> s.replace(" ", "")).collect(Collectors.toList()));
    }

    @Test
    void aTransactionKeepsItsRowsOnCommitAndUndoesThemOnRollbackAndDisposesWhatItHolds() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_tx");
        IRdmPhysicalTable source = keyedTable(layer, "job_tx_source", 2, 4);
        IRdmTableNaturalColumn id = t.getColumn("id");
        // A one-element array lets the anonymous class increment a counter. `register` ignores its
        // listener, so the resource never removes itself and is disposed by each transaction that
        // holds it.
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
        // The count runs inside the transaction, so it sees both of its uncommitted inserts.
        assertEquals(2, committed.createSelect(selectAll(committed, t)).count());
        committed.finish(true);
        assertEquals(1, disposed[0]);

        IRdmTransaction undone = layer.createTransaction();
        undone.registerDisposable(resource);
        undone.createInsert(t, t.getColumns()).insert(Map.of(id, 3L));
        undone.createDelete(t, id).delete(1L);
        upsertFrom(undone, t, source).execute();
        // Before the rollback, the transaction sees its own changes. Row 3 has been added and row
        // 1 deleted; the upsert from a source holding 2 and 4 has set row 2's name to n2 and
        // inserted row 4.
        assertEquals(List.of("2=n2", "3=null", "4=n4"), rows(undone, t));
        undone.finish(false);
        assertEquals(2, disposed[0]);

        // Read through the layer, outside any transaction: only the committed rows 1 and 2 remain,
        // both without names.
        assertEquals(List.of("1=null", "2=null"), rows(layer, t));
    }

    /**
     * Drops and makes anew a table of a key column id and a column name, holding a row (id, "n" +
     * id) for each id.
     */
    private IRdmPhysicalTable keyedTable(IRdmPersistenceLayer layer, String name, long... ids) throws SQLException {
        execute("drop table " + name, true);
        IRdmPhysicalTable t = layer.createTable(name);
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn text = t.registerColumn("name", RdmColumnType.STRING, 20);
        layer.ensureTable(t, null);
        IRdmBatchInsertStmt insert = layer.createInsert(t, t.getColumns(), 10);
        // With no ids given, the table is created empty.
        for (long i : ids) {
            insert.insert(Map.of(id, i, text, "n" + i));
        }
        insert.close();
        return t;
    }

    /**
     * The rows of a keyed table as id=name, in key order.
     */
    private static List<String> rows(IRdmStatements statements, IRdmPhysicalTable t) {
        return statements.createSelect(selectAll(statements, t)).select().stream()
                .map(r -> r.getLong(t.getColumn("id")) + "=" + r.getString(t.getColumn("name"))).sorted().collect(Collectors.toList());
    }

    /**
     * Upserts the source's rows into the keyed table t: new ids are inserted, the names of known
     * ones are updated.
     */
    private static IRdmBatchUpdate upsertFrom(IRdmStatements statements, IRdmPhysicalTable t, IRdmPhysicalTable source) {
        return statements.createUpsert(t, new RdmUpdatePart(statements.createSqlBuilder().append(source)),
                List.of(new RdmUpdateColumnsPair(t.getColumn("name"), source.getColumn("name"))),
                List.of(new RdmUpdateColumnsPair(t.getColumn("id"), source.getColumn("id"))));
    }

    @Test
    void updatesRowsByAConditionAndFromASourceSelect() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_update", 1, 2, 3);
        IRdmPhysicalTable source = keyedTable(layer, "job_update_source", 2, 3, 4);
        IRdmTableNaturalColumn id = t.getColumn("id");
        IRdmTableNaturalColumn[] key = {id};
        // With no source and no condition, every row of the source table is updated; all 3 rows
        // (2, 3, 4) get the name "s".
        assertEquals(3, layer.createUpdate(source, null, null, List.of(new RdmUpdateColumnsPair(source.getColumn("name"), new RdmSelectParameter(RdmColumnType.STRING, "s"))), key).execute());
        // The condition `id = ?`, bound to 1, updates exactly one row, setting row 1's name to
        // "x".
        RdmUpdatePart first = new RdmUpdatePart(layer.createSqlBuilder().append(id).append(" = ?"), RdmSelectParameter.parameters(1L, RdmColumnType.LONG_INTEGER));
        assertEquals(1, layer.createUpdate(t, null, first, List.of(new RdmUpdateColumnsPair(t.getColumn("name"), new RdmSelectParameter(RdmColumnType.STRING, "x"))), key).execute());

        IRdmSqlBuilder select = layer.createSqlBuilder().append("(select ").append(source.getColumn("id")).append(", ").append(source.getColumn("name"))
                .append(" from ").append(source).append(" where ").append(source.getColumn("id")).append(" > ?)");
        // The source select keeps only ids above 2, that is rows 3 and 4 of the source, both named
        // "s" after the first update.
        RdmUpdatePart fromSource = new RdmUpdatePart(select, RdmSelectParameter.parameters(2L, RdmColumnType.LONG_INTEGER));
        // the source is aliased n
        RdmUpdatePart sameId = new RdmUpdatePart(layer.createSqlBuilder().append("n.").append(source.getColumn("id")).append(" = ").append(t).append(".").append(id));
        // Only id 3 exists in both tables, so one row is updated: row 3 becomes "s", and row 2
        // keeps "n2".
        assertEquals(1, layer.createUpdate(t, fromSource, sameId, List.of(new RdmUpdateColumnsPair(t.getColumn("name"), source.getColumn("name"))), key).execute());
        assertEquals(List.of("1=x", "2=n2", "3=s"), rows(layer, t));
    }

    @Test
    void deletesARowByKeyAndThenAllRows() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_delete", 1, 2, 3);
        IRdmDeleteStmt delete = layer.createDelete(t, t.getColumn("id"));
        delete.delete(2L);
        assertEquals(List.of("1=n1", "3=n3"), rows(layer, t));
        delete.deleteAll();
        assertEquals(List.of(), rows(layer, t));
    }

    @Test
    void upsertsRowsByKeyColumnsAndFromASourceSelect() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_upsert", 1, 2);
        IRdmTableNaturalColumn id = t.getColumn("id");
        IRdmTableNaturalColumn name = t.getColumn("name");
        // The key column id decides between update and insert. Id 2 exists and gets the name "b";
        // id 3 is new and is inserted. `close` writes the batch.
        IRdmBatchInsertStmt upsert = layer.createUpsert(t, t.getColumns(), new IRdmTableNaturalColumn[] {id}, 10);
        upsert.insert(Map.of(id, 2L, name, "b"));
        upsert.insert(Map.of(id, 3L, name, "c"));
        upsert.close();
        assertEquals(List.of("1=n1", "2=b", "3=c"), rows(layer, t));

        IRdmPhysicalTable source = keyedTable(layer, "job_upsert_source", 3, 4);
        upsertFrom(layer, t, source).execute();
        // The source holds ids 3 and 4. Row 3's name is replaced by n3, row 4 is inserted, and
        // rows 1 and 2 are left as they were.
        assertEquals(List.of("1=n1", "2=b", "3=n3", "4=n4"), rows(layer, t));

        // the source's id is both the key and the value of another column
        execute("drop table job_upsert_copy", true);
        IRdmPhysicalTable copies = layer.createTable("job_upsert_copy");
        IRdmTableNaturalColumn copyId = copies.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn copy = copies.registerColumn("copy", RdmColumnType.LONG_INTEGER, null);
        layer.ensureTable(copies, null);
        // The source's id is used twice, both as the key and as the value for `copy`, so each new
        // row holds its own id twice: 3=3 and 4=4.
        layer.createUpsert(copies, new RdmUpdatePart(layer.createSqlBuilder().append(source)), List.of(new RdmUpdateColumnsPair(copy, source.getColumn("id"))),
                List.of(new RdmUpdateColumnsPair(copyId, source.getColumn("id")))).execute();
        assertEquals(List.of("3=3", "4=4"), layer.createSelect(selectAll(layer, copies)).select().stream()
                .map(r -> r.getLong(copyId) + "=" + r.getLong(copy)).sorted().collect(Collectors.toList()));
    }

    @Test
    void debugSelectWritesTheRowsAsTextAndClosesItsConnection() throws SQLException {
        keyedTable(layer(), "job_debug", 1, 2);
        // the layer works on the database through a proxy that counts the connections left open
        AtomicInteger open = new AtomicInteger();
        // Calls on the data source pass through. Each `getConnection` raises the count and returns
        // a connection proxy that lowers it on `close`.
        DataSource counted = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class}, (p, m, args) -> {
            Object result = m.invoke(dataSource(), args);
            if (!m.getName().equals("getConnection")) {
                return result;
            }
            open.incrementAndGet();
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (pc, mc, argsc) -> {
                // The count is lowered only when the connection is still open, so closing an
                // already closed connection twice cannot bring the count below its true value.
                if (mc.getName().equals("close") && !((Connection) result).isClosed()) {
                    open.decrementAndGet();
                }
                return mc.invoke(result, argsc);
            });
        });
        IRdmPersistenceLayer layer = new RdmDataSource(counted, new TablesDbRegister(counted)).createPersistenceLayer(new StdOutLogger());
        // The layer may open connections while it is being built, so only the change during
        // `debugSelect` is compared.
        int before = open.get();
        // The output is a header line and then one comma-separated line per row; it is lower-cased
        // because the header's case depends on the database.
        assertEquals("id,name\n1,n1\n2,n2\n", layer.debugSelect("select id, name from job_debug order by id", 2).toLowerCase());
        assertEquals(before, open.get());
    }

    @Test
    void theMaximumOfBooleansIsTrueWhenAnyIsTrue() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        execute("drop table job_max", true);
        IRdmPhysicalTable t = layer.createTable("job_max");
        IRdmTableNaturalColumn id = t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn flag = t.registerColumn("flag", RdmColumnType.BOOLEAN, null);
        layer.ensureTable(t, null);
        layer.createInsert(t, t.getColumns()).insert(Map.of(id, 1L, flag, false));
        layer.createInsert(t, t.getColumns()).insert(Map.of(id, 2L, flag, true));
        IRdmSqlSelectBuilder b = layer.createSqlSelectBuilder();
        IRdmTableNaturalColumn x = b.generateNonExistingColumns("x", RdmColumnType.BOOLEAN)[0];
        b.append("select ");
        // The dialect's maximum function for booleans is applied to the column text. Of false and
        // true, the result must be true.
        layer.appendMaxAggregateFunction(b, RdmColumnType.BOOLEAN, layer.createSqlBuilder().append(flag).getText());
        b.append(" as ").append(b.registerColumn(x)).append(" from ").append(t);
        assertEquals(true, layer.createSelect(b).select().get(0).getBoolean(x));
    }

    @Test
    void insertsTheRowsOfASelectIntoATableSkippingKnownKeys() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable source = keyedTable(layer, "job_insert_select_source", 1, 2, 3);
        IRdmPhysicalTable t = keyedTable(layer, "job_insert_select");
        IRdmPhysicalTable keyed = keyedTable(layer, "job_insert_select_keyed");
        layer.createInsert(keyed, keyed.getColumns()).insert(Map.of(keyed.getColumn("id"), 2L, keyed.getColumn("name"), "k"));
        IRdmSqlSelectBuilder sql = layer.createSqlSelectBuilder();
        IRdmTableNaturalColumn[] columns = sql.generateNonExistingColumns("source_id", RdmColumnType.LONG_INTEGER, "source_name", RdmColumnType.STRING);
        sql.append("select ").append(source.getColumn("id")).append(" as ").append(columns[0]).append(", ").append(source.getColumn("name")).append(" as ")
                .append(columns[1]).append(" from ").append(source);

        // The target table is empty, so all 3 source rows are inserted.
        assertEquals(3, layer.createSelect(sql, columns, null).insertIntoTable(t, columns, t.getColumns(), true, Optional.empty()));
        assertEquals(List.of("1=n1", "2=n2", "3=n3"), rows(layer, t));
        // Row 2 already exists in the keyed table, and id is given as the key column. Only rows 1
        // and 3 are inserted, and row 2 keeps its name "k".
        assertEquals(2, layer.createSelect(sql, columns, null).insertIntoTable(keyed, columns, keyed.getColumns(), false,
                Optional.of(new IRdmTableNaturalColumn[] {keyed.getColumn("id")})));
        assertEquals(List.of("1=n1", "2=k", "3=n3"), rows(layer, keyed));
    }

    @Test
    void runsFreeSqlOnceAndPreparedInABatch() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_free_sql");
        IRdmTableNaturalColumn id = t.getColumn("id");
        IRdmTableNaturalColumn name = t.getColumn("name");
        // With a batch size of 2, the first two rows go as one batch; `finish` sends the third.
        IRdmPreparedExecute insert = layer.createPreparedExecute(
                layer.createSqlBuilder().append("insert into ").append(t).append(" (").append(id).append(", ").append(name).append(") values (?, ?)"), 2);
        for (long i = 1; i <= 3; i++) {
            insert.setValue(1, i, RdmColumnType.LONG_INTEGER);
            insert.setValue(2, "p" + i, RdmColumnType.STRING);
            insert.execute();
        }
        insert.finish();
        IRdmExecute update = layer.createExecute(layer.createSqlBuilder().append("update ").append(t).append(" set ").append(name).append(" = ? where ").append(id).append(" > ?"));
        update.setValue(1, "e", RdmColumnType.STRING);
        update.setValue(2, 1L, RdmColumnType.LONG_INTEGER);
        // The condition `id > ?`, bound to 1, updates rows 2 and 3, so `execute` returns 2.
        assertEquals(2, update.execute());
        assertEquals(List.of("1=p1", "2=e", "3=e"), rows(layer, t));
    }

    @Test
    void aPreparedBatchThatFailsIsSafelyFinishedAndLeavesItsTableFree() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_failed_batch");
        IRdmPreparedExecute insert = layer.createPreparedExecute(
                layer.createSqlBuilder().append("insert into ").append(t).append(" (").append(t.getColumn("id")).append(") values (?)"), 10);
        // Id 2 appears twice among four rows. The batch size of 10 is never reached, so nothing
        // runs until `finish`, which hits the duplicate key and throws.
        for (long i : new long[] {1, 2, 2, 3}) {
            insert.setValue(1, i, RdmColumnType.LONG_INTEGER);
            insert.execute();
        }
        assertThrows(RdmSqlException.class, insert::finish);
        // `safeFinish` is called after the failure; the test then checks that the table can still
        // be read.
        insert.safeFinish();
        // what each database keeps of a batch with a duplicate key, committed by safeFinish
        List<String> kept = switch (expectedType()) {
            case DERBY -> List.of("1=null", "2=null");
            case POSTGRES -> List.of();
            default -> List.of("1=null", "2=null", "3=null");
        };
        assertEquals(kept, rows(layer, t));
    }

    @Test
    void aSequenceStartsAfterTheColumnsMaximumCountsOnAndIsReloadedOnReinitialize() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = keyedTable(layer, "job_sequence", 3, 7);
        IRdmSequence sequence = layer.createSequence(new RdmSequenceCreatorParameters(t, new RdmTableColumn(t.getColumn("id"), t)));
        // The sequence starts after the column's maximum (7), so it gives 8, then 9.
        assertEquals(8, sequence.next());
        assertEquals(9, sequence.next());
        layer.createInsert(t, t.getColumns()).insert(Map.of(t.getColumn("id"), 20L, t.getColumn("name"), "x"));
        // The row with id 20 is written after the sequence loaded its maximum, so the next value
        // is still 10.
        assertEquals(10, sequence.next());
        layer.reinitialize();
        // `reinitialize` reloads the maximum, now 20, so the next value is 21.
        assertEquals(21, sequence.next());
    }
}
