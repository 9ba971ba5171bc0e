/*
 * Runs the persistence layer end to end against an embedded Derby database made in a new temporary
 * folder. It defines a person table, then in one transaction inserts three rows, reads them with
 * and without a filter, updates one row, deletes another and commits. It then reads once more
 * through the layer and prints the SQL that one expression compiles to. The rows helper takes
 * either the transaction or the layer as its statements object, so reads inside the transaction
 * and after the commit go through the same query code.
 */
package com.garnolor.xrdm.example;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The library's use in one short program, on an embedded Derby database in a temporary folder.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("backend-example");
        // Derby reads this property when it boots, so it is set before the first connection; this
        // keeps derby.log in the temporary folder instead of the working directory.
        System.setProperty("derby.stream.error.file", folder.resolve("derby.log").toString());
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(folder.resolve("db").toString());
        // With "create", Derby makes the database on the first connection if it does not exist;
        // the folder is new, so it never exists beforehand.
        ds.setCreateDatabase("create");

        RdmDataSource dataSource = new RdmDataSource(ds, new TablesDbRegister(ds));
        IRdmPersistenceLayer layer = dataSource.createPersistenceLayer(new StdOutLogger());
        System.out.println("Database: " + dataSource.getDbInfo().getDatabaseType() + ", layer: " + layer.getClass().getSimpleName());

        IRdmPhysicalTable person = layer.createTable("person");
        IRdmTableNaturalColumn id = person.registerColumn("id", RdmColumnType.LONG_INTEGER, null, true, true);
        IRdmTableNaturalColumn name = person.registerColumn("name", RdmColumnType.STRING, 40);
        IRdmTableNaturalColumn age = person.registerColumn("age", RdmColumnType.INTEGER, null);
        System.out.println("Table person ensured, it existed before: " + layer.ensureTable(person, null).tableExists());

        IRdmTransaction tx = layer.createTransaction();
        try {
            for (Object[] p : new Object[][] {{1L, "Ann", 34}, {2L, "Bob", 17}, {3L, "Cid", 52}}) {
                tx.createInsert(person, person.getColumns()).insert(Map.of(id, p[0], name, p[1], age, p[2]));
            }
            System.out.println("Inserted: " + rows(tx, person, null));
            // With minAge 30, Ann (34) and Cid (52) pass and Bob (17) does not.
            System.out.println("Age over 30, by name descending: " + rows(tx, person, 30));

            // Sets age to 35 on the row where id = ? binds to 1L, so Ann goes from 34 to 35.
            tx.createUpdate(person, null, new RdmUpdatePart(tx.createSqlBuilder().append(id).append(" = ?"),
                    RdmSelectParameter.parameters(1L, RdmColumnType.LONG_INTEGER)),
                    List.of(new RdmUpdateColumnsPair(age, new RdmSelectParameter(RdmColumnType.INTEGER, 35))),
                    new IRdmTableNaturalColumn[] {id}).execute();
            System.out.println("Ann's age updated: " + rows(tx, person, null));
            // Removes the row with id 2, leaving Ann (35) and Cid (52).
            tx.createDelete(person, id).delete(2L);
            System.out.println("Bob deleted: " + rows(tx, person, null));
            tx.finish(true);
        } catch (RuntimeException e) {
            tx.finish(false);
            throw e;
        }
        System.out.println("After commit: " + rows(layer, person, null));

        String expression = "upper(name) like 'A%' and age + 1 >= 18";
        System.out.println("Expression: " + expression);
        System.out.println("As Derby SQL: " + layer.compile(expression, person.getColumns(), true, true));
    }

    /**
     * The table's rows as text, all of them or those whose age is over minAge, ordered by name
     * descending.
     */
    private static String rows(IRdmStatements statements, IRdmPhysicalTable t, Integer minAge) {
        IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
        // The columns are looked up by name, so this helper works only on tables that have id,
        // name and age columns.
        b.append("select ").append(b.registerColumn(t.getColumn("id"))).append(", ").append(b.registerColumn(t.getColumn("name")))
                .append(", ").append(b.registerColumn(t.getColumn("age"))).append(" from ").append(t);
        IRdmSelect select = statements.createSelect(b);
        RdmFilterDefinition filter = select.getFilter();
        // When minAge is null, no root expression is set and every row is returned.
        if (minAge != null) {
            filter.setRootExpression(filter.createBinaryOperator(">", filter.createColumnExpression(t.getColumn("age")),
                    filter.createLiteralExpression(minAge, RdmColumnType.INTEGER)));
        }
        filter.addColumnOrderBy(t.getColumn("name"), true);
        // An empty result prints as "[]".
        return select.select().stream().map(Example::text).collect(Collectors.joining(", ", "[", "]"));
    }

    private static String text(IRdmRow r) {
        // Columns are sorted by name with String.compareTo, so each row prints as age, id, name
        // (for example age=35 id=1 name=Ann), whatever the order of the map.
        return r.getValues().entrySet().stream().sorted(Map.Entry.comparingByKey((a, b) -> a.getName().compareTo(b.getName())))
                .map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(" ", "(", ")"));
    }
}
