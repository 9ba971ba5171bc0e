/*
 * Exercises a persistence layer's further jobs against whatever database a subclass supplies
 * through dataSource(), with each test building a fresh layer through layer() and working on job_
 * tables of its own. Most tests follow one path through the static helpers. table() drops and
 * recreates a table through the layer, insert() fills it positionally through a batch insert, and
 * rows() or texts() read it back as sorted strings, so assertions never depend on the order the
 * database returns rows in. Raw SQL goes through execute(), which opens its own connection each
 * time, while layer work goes through IRdmStatements, which both the layer and its transactions
 * are passed as.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertFromSource.IRdmInsertRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlJoin;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlJoinSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmJoinColumnPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmPhysicalTableColumnsSubset;
import com.garnolor.xrdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool.IRdmTableHandle;
import com.garnolor.xrdm.dblayer.persistence.compare.IRdmSelectProvider;
import com.garnolor.xrdm.dblayer.persistence.compare.RdmHistoryCompareProducer;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition.RdmFilterNativeSqlPlaceHolderObject;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;
import java.sql.Connection;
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
import java.util.stream.Collectors;
import javax.sql.DataSource;
import org.junit.jupiter.api.Test;

/**
 * The layer's further jobs (expressions, joins, templates, history compare, id tables, insert or
 * upsert from rows, compound execute, binding an existing table) on one database, which a subclass
 * hands in. Each test gets its layer as a caller does and works on tables of its own.
 */
abstract class AbstractLayerMoreJobsTest {

    /**
     * Tests call this again and again, for the layer as well as for raw SQL, and rely on each call
     * reaching the same database; the existing-table test, for one, creates job_existing by raw
     * SQL and then reads it through the layer.
     */
    protected abstract DataSource dataSource();

    /**
     * @return what the layer compiles "length(concat(name, '-')) > ? and created < now()" to
     */
    protected abstract String expectedCompiledExpression();

    /**
     * Builds a new RdmDataSource and table register over dataSource() on each call, so two calls
     * give two separate layers over the same database; the join test makes one per run this way.
     */
    protected IRdmPersistenceLayer layer() throws SQLException {
        return new RdmDataSource(dataSource(), new TablesDbRegister(dataSource())).createPersistenceLayer(new StdOutLogger());
    }

    /**
     * Each call opens its own connection and statement, closed by the try-with-resources even when
     * execute throws; with ignoreFailure every SQLException is swallowed, which lets "drop table"
     * run when the table may not exist yet.
     */
    protected static void execute(DataSource ds, String sql, boolean ignoreFailure) throws SQLException {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            if (!ignoreFailure) {
                throw e;
            }
        }
    }

    /**
     * A new table (dropped first) of a LONG column id, its key if asked, and the columns given as
     * name, type, ...; strings are 20 long.
     */
    protected static IRdmPhysicalTable table(DataSource ds, IRdmPersistenceLayer layer, String name, boolean keyed, Object... columns) throws SQLException {
        // The drop ignores failure so that both a first run, with no table yet, and a rerun, with
        // a filled table left over, start from an empty table.
        execute(ds, "drop table " + name, true);
        IRdmPhysicalTable t = layer.createTable(name);
        // id is registered before the others, so it is always column 0 of getColumns(); the
        // positional rows given to insert() rely on that, e.g. {1L, "a"} puts 1 into id. keyed
        // goes into both flags.
        t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, keyed, keyed);
        // The varargs alternate name and type, so the loop steps by two: ("name", STRING, "n",
        // INTEGER) registers name at i = 0 and n at i = 2, while an odd count makes columns[i + 1]
        // run past the end.
        for (int i = 0; i < columns.length; i += 2) {
            RdmColumnType type = (RdmColumnType) columns[i + 1];
            // Only STRING columns get a size, 20; every other type passes null.
            t.registerColumn((String) columns[i], type, type == RdmColumnType.STRING ? 20 : null);
        }
        layer.ensureTable(t, null);
        return t;
    }

    /**
     * Inserts rows, each the values of the table's columns in order.
     */
    protected static void insert(IRdmStatements statements, IRdmPhysicalTable t, Object[]... rows) {
        // Takes IRdmStatements rather than the layer, so a test can pass either the layer or a
        // transaction; the id-table test passes tx so its rows land in that transaction. All
        // columns are written, so each row must give a value per column in getColumns() order.
        IRdmBatchInsertStmt insert = statements.createInsert(t, t.getColumns(), 10);
        for (Object[] row : rows) {
            insert.insert(values(t, row));
        }
        insert.close();
    }

    /**
     * Pairs getColumns()[i] with row[i] by position: a row shorter than the column list leaves
     * trailing columns out of the map, and a longer one throws ArrayIndexOutOfBoundsException.
     */
    private static Map<IRdmTableNaturalColumn, Object> values(IRdmPhysicalTable t, Object[] row) {
        Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
        for (int i = 0; i < row.length; i++) {
            values.put(t.getColumns()[i], row[i]);
        }
        return values;
    }

    /**
     * The rows of a select as text, "v1 v2 ...", sorted; a date is "t" and its milliseconds.
     */
    protected static List<String> texts(IRdmSelect select, IRdmTableNaturalColumn... columns) {
        // Each row becomes its listed columns' values joined by spaces. String.valueOf turns a
        // null into "null", and a Date turns into "t" plus its epoch milliseconds, so new
        // Timestamp(1_600_000_000_000L) reads "t1600000000000" whatever the driver's formatting.
        // The strings are sorted as text, so "10 x" comes before "2 y".
        return select.select().stream().map(r -> Arrays.stream(columns).map(c -> r.getValue(c) instanceof Date ? "t" + r.getDate(c).getTime()
                : String.valueOf(r.getValue(c))).collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
    }

    /**
     * The table's rows as text, through a select of all its columns.
     */
    protected static List<String> rows(IRdmStatements statements, IRdmPhysicalTable t) {
        // Reads with "select *" but only through the table's registered columns, so a column the
        // database holds beyond them, like extra in job_existing, is not shown.
        IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
        b.append("select * from ").append(t);
        return texts(statements.createSelect(b, t.getColumns(), null), t.getColumns());
    }

    @Test
    void compilesAnExpressionToTheDatabasesSqlAndFiltersWithIt() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = table(dataSource(), layer, "job_expr", true, "name", RdmColumnType.STRING, "created", RdmColumnType.DATETIME);
        // A fixed instant in the past, so "created < now()" holds for every row and only the
        // length test filters.
        Timestamp past = new Timestamp(1_600_000_000_000L);
        insert(layer, t, new Object[] {1L, "a", past}, new Object[] {2L, "abc", past}, new Object[] {3L, "abcd", past});
        String expression = "length(concat(name, '-')) > ? and created < now()";
        // The compiled text differs per database, which is why the subclass supplies the expected
        // string.
        assertEquals(expectedCompiledExpression(), layer.compile(expression, t.getColumns(), true, true));

        // A misspelled column is rejected at compile time, with the message naming the column.
        RdmSqlException wrong = assertThrows(RdmSqlException.class, () -> layer.compile("length(nome) > 1", t.getColumns(), true, true));
        assertTrue(wrong.getMessage().contains("Column 'nome' does not exist."), wrong.getMessage());

        IRdmSelect select = layer.createSelect(layer.createSqlBuilder().append("select * from ").append(t), t.getColumns(), null);
        RdmFilterDefinition filter = select.getFilter();
        // Adapts the layer's compile to IRdmExpressionCompiler, passing through the aliases and
        // checkFunctions the filter hands in, so the native expression is compiled against the
        // table's columns.
        IRdmExpressionCompiler compiler = (expr, aliases, checkFunctions) -> layer.compile(expr, t.getColumns(), true, checkFunctions, aliases);
        // The one placeholder object binds the ? as INTEGER 4, so the filter keeps rows whose name
        // plus '-' is longer than 4. "a-" has 2 characters and "abc-" has 4, so both fail, while
        // "abcd-" has 5, which leaves only id 3.
        filter.setRootExpression(filter.createNativeExpression(expression, List.of(new RdmFilterNativeSqlPlaceHolderObject(RdmColumnType.INTEGER, 4)), compiler));
        assertEquals(List.of("3 abcd"), texts(select, t.getColumn("id"), t.getColumn("name")));
    }

    /**
     * Persons joined to their orders over 10, through the layer's join builder: a left join, or an
     * inner one, and, with noSmallOrder, a second join that keeps only persons with no order of 10 or less.
     */
    static List<String> joinPersonsToTheirBigOrders(DataSource ds, IRdmPersistenceLayer layer, boolean leftJoin, boolean noSmallOrder) throws SQLException {
        // Both tables are rebuilt on every call, so the two runs in the join test start from the
        // same rows. Orders link by person: ann (1) has amounts 5, 50 and 70, bob (2) only 7, cy
        // (3) none, dan (4) 60.
        IRdmPhysicalTable persons = table(ds, layer, "job_person", true, "name", RdmColumnType.STRING);
        IRdmPhysicalTable orders = table(ds, layer, "job_order", true, "person", RdmColumnType.LONG_INTEGER, "amount", RdmColumnType.INTEGER);
        insert(layer, persons, new Object[] {1L, "ann"}, new Object[] {2L, "bob"}, new Object[] {3L, "cy"}, new Object[] {4L, "dan"});
        insert(layer, orders, new Object[] {10L, 1L, 5}, new Object[] {11L, 1L, 50}, new Object[] {12L, 2L, 7}, new Object[] {13L, 1L, 70},
                new Object[] {14L, 4L, 60});
        IRdmTableNaturalColumn id = persons.getColumn("id"), name = persons.getColumn("name"), amount = orders.getColumn("amount");

        IRdmSqlJoinSelectBuilder joins = layer.createSqlJoinBuilder(layer.createSqlBuilder().append(persons), List.of(id, name), List.of());
        // Each order join matches persons.id to orders.person through the main join; the same pair
        // list serves both joins.
        List<RdmJoinColumnPair> onPerson = List.of(new RdmJoinColumnPair(joins.getMainJoin(), id, orders.getColumn("person")));
        // The callback writes an extra condition into the join, amount > 10, through the join's
        // own alias for amount, so the orders of 5 and 7 never join. leftJoin picks whether
        // persons without such an order stay, with a null amount.
        IRdmSqlJoin join = joins.appendJoin(layer.createSqlBuilder().append(orders), List.of(), onPerson, List.of(amount), (b, j) -> {
                    j.appendColumn(b, amount, j);
                    b.append(" > 10");
                    return true;
                }, leftJoin, false);
        if (noSmallOrder) {
            // The second join over orders carries amount <= 10 with both flags true. By the test's
            // expectations it drops ann (amount 5) and bob (7); with the inner first join also
            // dropping cy, dan with 60 is the only row left.
            joins.appendJoin(layer.createSqlBuilder().append(orders), List.of(), onPerson, List.of(amount), (b, j) -> {
                j.appendColumn(b, amount, j);
                b.append(" <= 10");
                return true;
            }, true, true);
        }
        IRdmSqlSelectBuilder b = layer.createSqlSelectBuilder();
        joins.appendTo(b);
        // Columns are taken through each join's alias, since persons and orders both have an id
        // and the select must tell them apart.
        IRdmTableNaturalColumn[] columns = {joins.getMainJoin().getAliasColumn(id), joins.getMainJoin().getAliasColumn(name), join.getAliasColumn(amount)};
        // b.getParameters() hands the select whatever parameters the builder collected while the
        // joins wrote into it.
        return texts(layer.createSelect(b, columns, null, b.getParameters()), columns);
    }

    @Test
    void joinsASecondTableWithAConditionAndSelectsTheColumnsOfBoth() throws SQLException {
        // The left join keeps bob and cy with "null" amounts and lists ann once per big order; the
        // inner join plus the second join leaves dan alone.
        assertEquals(List.of("1 ann 50", "1 ann 70", "2 bob null", "3 cy null", "4 dan 60"), joinPersonsToTheirBigOrders(dataSource(), layer(), true, false));
        assertEquals(List.of("4 dan 60"), joinPersonsToTheirBigOrders(dataSource(), layer(), false, true));
    }

    @Test
    void aTemplateBuilderWritesTheValuesOfItsVariablesIntoItsSql() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = table(dataSource(), layer, "job_template", true, "name", RdmColumnType.STRING);
        insert(layer, t, new Object[] {1L, "a"}, new Object[] {2L, "b"}, new Object[] {3L, "c"});
        IRdmTableNaturalColumn id = t.getColumn("id"), name = t.getColumn("name");
        // Variables come as name-value pairs: a table, two columns, and a list of ids given out of
        // order.
        IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variables = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
                "table", t, "id", id, "name", name, "ids", List.of(1L, 3L, 2L));
        // skip is raw SQL text, so its quotes land in the query as the string literal 'b'.
        variables.add("skip", "'b'");
        // $ids; separator=","$ writes the list as 1,3,2, so the query asks for id in (1,3,2) and
        // name <> 'b', which leaves rows 1 and 3.
        IRdmSqlBuilder b = layer.createSqlBuilder(variables).at("select $id$, $name$ from $table$ where $id$ in ($ids; separator=\",\"$) and $name$ <> $skip$");
        assertEquals(List.of("1 a", "3 c"), texts(layer.createSelect(b, new IRdmTableNaturalColumn[] {id, name}, null), id, name));
    }

    @Test
    void historyCompareOpensNewAndChangedKeysAndClosesChangedAndVanishedOnes() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        // history mirrors current's columns and adds hcn, tohcn, dfrom, dto and usr, which the
        // producer receives below as its bookkeeping columns; neither table is keyed in the
        // database.
        IRdmPhysicalTable current = table(dataSource(), layer, "job_current", false, "code", RdmColumnType.STRING, "val", RdmColumnType.STRING);
        IRdmPhysicalTable history = table(dataSource(), layer, "job_history", false, "code", RdmColumnType.STRING, "val", RdmColumnType.STRING,
                "hcn", RdmColumnType.LONG_INTEGER, "tohcn", RdmColumnType.LONG_INTEGER, "dfrom", RdmColumnType.DATETIME, "dto", RdmColumnType.DATETIME,
                "usr", RdmColumnType.CASE_INSENSITIVE_STRING);
        // the key is id with a code that may be null
        RdmTableNaturalColumnDescription[] keys = {new RdmTableNaturalColumnDescription(history.getColumn("id"), false),
                new RdmTableNaturalColumnDescription(history.getColumn("code"), true)};
        // Tells the producer where the current state lives: each history column and key maps to
        // the current column of the same name, and the select ignores hcn and reads the whole
        // current table.
        IRdmSelectProvider currentState = new IRdmSelectProvider() {
            @Override
            public IRdmTableNaturalColumn getDataColumn(IRdmTableNaturalColumn column) {
                return current.getColumn(column.getName());
            }

            @Override
            public IRdmTableNaturalColumn getColumn(IRdmTableNaturalColumn column) {
                return column;
            }

            @Override
            public void appendSelect(IRdmSqlSelectBuilder b, long hcn) {
                b.append("select * from ").append(current);
            }

            @Override
            public RdmTableNaturalColumnDescription getKeyColumn(RdmTableNaturalColumnDescription key) {
                return new RdmTableNaturalColumnDescription(current.getColumn(key.getName()), key.isNullable());
            }
        };
        RdmHistoryCompareProducer producer = new RdmHistoryCompareProducer(history, history.getColumn("dfrom"), history.getColumn("dto"),
                history.getColumn("hcn"), history.getColumn("tohcn"), history.getColumn("usr"), keys, currentState, layer);
        // Two fixed instants, first before second, become the dfrom or dto of the rows each run
        // opens or closes.
        Date first = new Timestamp(1_600_000_000_000L), second = new Timestamp(1_700_000_000_000L);

        // Ids 2, 5 and 6 have a null code, so matching must treat two null codes as equal for
        // these keys to be found again.
        insert(layer, current, new Object[] {1L, "a", "x"}, new Object[] {2L, null, "y"}, new Object[] {3L, "c", "z"}, new Object[] {5L, null, "v"},
                new Object[] {6L, null, "u"});
        // The producer runs inside a transaction; the callback returns null because its result is
        // not used.
        layer.createTransaction().run(tx -> {
            producer.execute(tx, 1, first, layer, new CaseCapableString("ann", true));
            return null;
        });
        // The current table is emptied and refilled, so the second run sees 1 changed (x to x2), 2
        // unchanged, 3 and 6 gone, 4 new, and 5 changed with a null code.
        execute(dataSource(), "delete from job_current", false);
        insert(layer, current, new Object[] {1L, "a", "x2"}, new Object[] {2L, null, "y"}, new Object[] {4L, "d", "w"}, new Object[] {5L, null, "v2"});
        layer.createTransaction().run(tx -> {
            producer.execute(tx, 2, second, layer, new CaseCapableString("bob", true));
            return null;
        });

        // id code val hcn tohcn from to user
        String t1 = "t" + first.getTime(), t2 = "t" + second.getTime();
        // Changed keys 1 and 5 get their ann row closed at hcn 2 and a new row opened by bob.
        // Unchanged 2 stays open from run 1, and new 4 is opened at hcn 2. Vanished 3 and 6 are
        // closed and each gains a bob row opened and closed at hcn 2 and the second instant.
        assertEquals(List.of("1 a x 1 2 " + t1 + " " + t2 + " ann", "1 a x2 2 null " + t2 + " null bob", "2 null y 1 null " + t1 + " null ann",
                "3 c z 1 2 " + t1 + " " + t2 + " ann", "3 c z 2 2 " + t2 + " " + t2 + " bob", "4 d w 2 null " + t2 + " null bob",
                "5 null v 1 2 " + t1 + " " + t2 + " ann", "5 null v2 2 null " + t2 + " null bob", "6 null u 1 2 " + t1 + " " + t2 + " ann",
                "6 null u 2 2 " + t2 + " " + t2 + " bob"), rows(layer, history));
    }

    @Test
    void anIdTableIsHandedOutEmptyPerTransactionAndGoesBackToThePool() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        RdmIdsAuxiliaryTablesPool pool = new RdmIdsAuxiliaryTablesPool("job_ids", layer, new StdOutLogger(),
                layer.createNaturalColumn1("id", RdmColumnType.LONG_INTEGER, null), null) {
        };
        IRdmTransaction tx = layer.createTransaction();
        // The handle is taken for tx, and rows go in through tx too, so the count and the result
        // set read them in the same transaction.
        IRdmTableHandle ids = pool.getTable(tx);
        insert(tx, ids.getPhysicalTable(), new Object[] {7L}, new Object[] {5L});
        assertEquals(2, ids.getCount());
        IRdmSelect.IRdmResultSet read = ids.openResultSet();
        List<Long> values = new ArrayList<>();
        // next() returns null after the last row, which ends the loop; the result set is closed by
        // hand after it.
        for (IRdmRow row = read.next(); row != null; row = read.next()) {
            values.add(row.getLong(ids.getColumn("id")));
        }
        read.close();
        // Sorted before comparing, since the read order is not fixed.
        assertEquals(List.of(5L, 7L), values.stream().sorted().collect(Collectors.toList()));
        // After tx finishes, the next transaction receives a table with the same SQL name, now
        // holding no rows.
        tx.finish(true);

        IRdmTransaction next = layer.createTransaction();
        IRdmTableHandle again = pool.getTable(next);
        assertEquals(ids.getPhysicalTable().getSqlName(), again.getPhysicalTable().getSqlName());
        assertEquals(0, again.getCount());
        next.finish(true);
        // The pool is disposed only after the second transaction has finished.
        pool.dispose();
    }

    private static Iterable<IRdmInsertRow> sourceRows(Object[]... rows) {
        List<IRdmInsertRow> source = new ArrayList<>();
        for (Object[] row : rows) {
            // Each row answers a column by the place of its name in the fixed list id, name, n, so
            // it serves only job_rows; any other name gives index -1 and throws
            // ArrayIndexOutOfBoundsException.
            source.add(c -> row[List.of("id", "name", "n").indexOf(c.getName())]);
        }
        return source;
    }

    @Test
    void insertsAndUpsertsFromRowsWithAndWithoutATemporaryTable() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = table(dataSource(), layer, "job_rows", true, "name", RdmColumnType.STRING, "n", RdmColumnType.INTEGER);
        IRdmTableNaturalColumn[] keys = {t.getColumn("id")};
        layer.createInsertFromSource(t, t.getColumns(), 10).execute(sourceRows(new Object[] {1L, "a", 1}, new Object[] {2L, "b", 2}));
        // With no temporary table and id as the key, the upsert updates id 2 to b2 and 20 and
        // inserts id 3.
        layer.createUpsertFromSource(t, t.getColumns(), Optional.empty(), keys, 10, Optional.empty())
                .execute(sourceRows(new Object[] {2L, "b2", 20}, new Object[] {3L, "c", 3}));
        assertEquals(List.of("1 a 1", "2 b2 20", "3 c 3"), rows(layer, t));

        // The temporary table copies t's columns by name, type and size, so the matcher below can
        // pair each one by name.
        IRdmPhysicalTable temporary = layer.createTable("job_rows_tmp");
        for (IRdmTableNaturalColumn c : t.getColumns()) {
            temporary.registerColumn(c.getName(), c.getType(), c.getDbSizeType());
        }
        layer.ensureTmpTable(temporary, null);
        // This run goes through job_rows_tmp, its columns paired to t's by equal names; id 3 is
        // updated to c3 and 30, and id 4 is inserted.
        layer.createUpsertFromSource(t, t.getColumns(), Optional.of(() -> new RdmPhysicalTableColumnsSubset(temporary, temporary.getColumns())), keys, 10,
                Optional.of((c, tc) -> c.getName().equals(tc.getName()))).execute(sourceRows(new Object[] {3L, "c3", 30}, new Object[] {4L, "d", 4}));
        assertEquals(List.of("1 a 1", "2 b2 20", "3 c3 30", "4 d 4"), rows(layer, t));
        layer.dropTable(temporary);
    }

    /**
     * The statement lists no columns, so it fits only a one-column table like job_compound; the
     * value goes to parameter 1, the first ?.
     */
    private static IRdmExecute insertExecute(IRdmStatements statements, IRdmPhysicalTable t, long id) {
        IRdmExecute insert = statements.createExecute(statements.createSqlBuilder().append("insert into ").append(t).append(" values (?)"));
        insert.setValue(1, id, RdmColumnType.LONG_INTEGER);
        return insert;
    }

    @Test
    void aCompoundExecuteRunsItsCommandsInOrderAndSumsTheirCountsOrReportsTheStepThatFails() throws SQLException {
        IRdmPersistenceLayer layer = layer();
        // No further columns are given, so job_compound has only its key id.
        IRdmPhysicalTable t = table(dataSource(), layer, "job_compound", true);
        RdmCompoundExecute commands = new RdmCompoundExecute();
        commands.addExecute(insertExecute(layer, t, 1));
        commands.addExecute(insertExecute(layer, t, 2));
        commands.addExecute(layer.createExecute(layer.createSqlBuilder().append("update ").append(t).append(" set ").append(t.getColumn("id"))
                .append(" = ").append(t.getColumn("id")).append(" + 10")));
        // Steps run in order, so the update sees both inserts: 1 + 1 + 2 updated rows gives 4,
        // leaving ids 11 and 12.
        assertEquals(4, commands.execute());

        IRdmTransaction undone = layer.createTransaction();
        RdmCompoundExecute failing = new RdmCompoundExecute();
        // The failing commands are built on a transaction; inserting 3 succeeds, then inserting 11
        // clashes with the existing key 11.
        failing.addExecute(insertExecute(undone, t, 3));
        failing.addExecute(insertExecute(undone, t, 11));
        failing.addExecute(insertExecute(undone, t, 4));
        RdmSqlException e = assertThrows(RdmSqlException.class, failing::execute);
        // Finishing with false leaves id 3 out of the table, as the last assertion checks, so only
        // 11 and 12 from the first part remain.
        undone.finish(false);
        // The message counts steps from 1 and names step 2 of 3 as the one that failed.
        assertTrue(e.getMessage().endsWith(" in 2. step of 3 steps."), e.getMessage());
        assertEquals(List.of("11", "12"), rows(layer, t));
    }

    @Test
    void ensureExistingTableBindsATableTheDatabaseHoldsReportsItsDifferenceAndCreatesNothing() throws SQLException {
        execute(dataSource(), "drop table job_existing", true);
        // The table is built by raw SQL with a column extra, which the layer's description below
        // lacks.
        execute(dataSource(), "create table job_existing (id bigint not null, name varchar(20), extra integer, primary key (id))", false);
        execute(dataSource(), "insert into job_existing (id, name, extra) values (1, 'a', 5)", false);
        IRdmPersistenceLayer layer = layer();
        IRdmPhysicalTable t = layer.createTable("job_existing");
        t.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        t.registerColumn("name", RdmColumnType.STRING, 20);
        // ensureExistingTable binds t to the table and reports how the two differ; extra comes out
        // as redundant and is lower-cased here because the database may give names in upper case.
        IRdmTableDiff diff = layer.ensureExistingTable(t);
        assertEquals(List.of("extra"), diff.getRedundantColumns().stream().map(c -> c.getName().toLowerCase()).collect(Collectors.toList()));
        assertEquals(List.of("1 a"), rows(layer, t));

        IRdmPhysicalTable lacking = layer.createTable("job_existing");
        lacking.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        lacking.registerColumn("other", RdmColumnType.STRING, 20);
        // A registered column the table lacks is reported as missing.
        assertEquals(List.of("other"), layer.ensureExistingTable(lacking).getMissingColumns().stream().map(IRdmTableNaturalColumn::getName).collect(Collectors.toList()));

        execute(dataSource(), "drop table job_absent", true);
        // For a table the database does not hold, binding throws SQLException, and tableExists
        // then shows the table was not created either.
        assertThrows(SQLException.class, () -> layer.ensureExistingTable(layer.createTable("job_absent")));
        try (Connection c = dataSource().getConnection()) {
            assertFalse(tableExists(c, "job_absent"));
        }
    }

    private static boolean tableExists(Connection c, String name) throws SQLException {
        // getTables matches names as stored, so on a database that folds unquoted names to upper
        // case the lookup must use JOB_ABSENT rather than job_absent.
        String table = c.getMetaData().storesUpperCaseIdentifiers() ? name.toUpperCase() : name;
        // True if the metadata lists at least one table by that name, in any catalog or schema.
        return c.getMetaData().getTables(null, null, table, null).next();
    }
}
