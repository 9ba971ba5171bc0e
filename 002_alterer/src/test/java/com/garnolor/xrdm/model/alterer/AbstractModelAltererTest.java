/*
 * Tests AbstractModelAlterer on in-memory model setups. One test checks which entity tasks and
 * column alterations it derives from a source model, a target model and a single column hint. One
 * checks how hint validation reports a target column that is missing. One checks that a copy
 * failing during execution drops only temporary tables. Small helpers build the entities and
 * hints, and each test stubs the alterer's abstract hooks with empty bodies.
 */
package com.garnolor.xrdm.model.alterer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.xrdm.model.alterer.hints.RdmAlterHints;
import com.garnolor.xrdm.model.alterer.hints.RdmColumnAlterHint;
import com.garnolor.xrdm.model.alterer.hints.RdmEntityAlterHint;
import com.garnolor.xrdm.model.alterer.hints.RdmHintHelper;
import com.garnolor.xrdm.model.alterer.setup.AltererSetup;
import com.garnolor.xrdm.model.alterer.setup.EntityAlterConfig;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class AbstractModelAltererTest {

    /**
     * The component names are picked so that the generated accessors getName, getType and
     * getDbSizeType serve as ITableColumn's methods; a null size means the type has no size.
     */
    record Col(String getName, String getType, Integer getDbSizeType) implements ITableColumn<String> {
    }

    /**
     * Gives the entity one default table of the same name; columns[0] is read, so at least one
     * column is required.
     */
    static EntityAlterConfig<String> entity(String name, Col... columns) {
        EntityAlterConfig<String> e = new EntityAlterConfig<>(name);
        e.addDefaultTableInfo(new PhysicalDbTableInfo<>(name, List.of(columns), List.of(columns[0])));
        return e;
    }

    /**
     * The entity keeps its name, and the one target column is filled from the source column; the
     * hint is wrapped in an RdmAlterHints file object and loaded through RdmHintHelper.loadHints.
     */
    static AlterHintsModel hints(String entity, String target, String source) {
        RdmColumnAlterHint column = new RdmColumnAlterHint();
        column.setTargetName(target);
        column.setSourceName(source);
        RdmEntityAlterHint hint = new RdmEntityAlterHint();
        hint.setSourceName(entity);
        hint.setTargetName(entity);
        hint.setColumns(new RdmColumnAlterHint[] {column});
        RdmAlterHints file = new RdmAlterHints();
        file.setEntities(new RdmEntityAlterHint[] {hint});
        AlterHintsModel model = new AlterHintsModel();
        RdmHintHelper.loadHints(file, model);
        return model;
    }

    @Test
    void calculatesTasksAndColumnAlterations() throws SQLException {
        AltererSetup<Integer, String> setup = new AltererSetup<>(1, 2);
        // orders exists only in the source and product only in the target; customer and stable
        // exist in both.
        setup.addSourceEntity(entity("customer", new Col("id", "LONG", null), new Col("name", "STRING", 50),
                new Col("city", "STRING", 20), new Col("note", "STRING", 10), new Col("old", "STRING", 5)));
        setup.addSourceEntity(entity("orders", new Col("id", "LONG", null)));
        setup.addSourceEntity(entity("stable", new Col("id", "LONG", null)));
        setup.addTargetEntity(entity("customer", new Col("id", "LONG", null), new Col("name", "STRING", 100),
                new Col("town", "STRING", 20), new Col("note", "INTEGER", null), new Col("email", "STRING", 80)));
        setup.addTargetEntity(entity("product", new Col("id", "LONG", null)));
        setup.addTargetEntity(entity("stable", new Col("id", "LONG", null)));
        // Without this hint, town would count as an added column and city's data would have
        // nowhere to go.
        setup.setAlterHints(hints("customer", "town", "city"));
        AbstractModelAlterer<Integer, String> alterer = new AbstractModelAlterer<>(setup, null, false) {
            @Override
            public void aboutToDropSourceData() {
            }

            @Override
            public void dispose() {
            }
        };
        alterer.calculateAlteration();

        List<IAlterModelTask<String>> tasks = alterer.getTasks();
        // ADD tasks are labelled by their target name and the others by their source name.
        assertEquals(List.of("DELETE orders", "ADD product", "ALTER customer", "NO_CHANGE stable"),
                tasks.stream().map(t -> t.getAlterType() + " " + (t.getAlterType() == AlterType.ADD
                        ? t.getTargetEntityName() : t.getSourceEntityName())).toList());

        Map<String, String> columns = new TreeMap<>();
        for (ColumnAlteringInfo<String> c : tasks.get(2).getColumnAlteringInfos()) {
            // The expected map shows the model's expression for this hint to be its source name,
            // city.
            String expression = c.getHintModel() == null ? "" : " <- " + c.getHintModel().getExpression();
            columns.put(c.getAlterType() + " " + c.getSourceColumnName() + "->" + c.getTargetColumnName(),
                    c.getSourceColumnType() + "/" + c.getSourceColumnTypeSize() + "->" + c.getTargetColumnType()
                            + "/" + c.getTargetColumnTypeSize() + expression);
        }
        // id is unchanged. name grows from 50 to 100 and note turns from STRING into INTEGER, so
        // both are ALTER. town has no source of its name and is filled from city through the hint.
        // email is new. city and old have no target of their name and are deleted.
        assertEquals(Map.of(
                "NO_CHANGE id->id", "LONG/null->LONG/null",
                "ALTER name->name", "STRING/50->STRING/100",
                "ALTER note->note", "STRING/10->INTEGER/null",
                "ALTER null->town", "null/null->STRING/20 <- city",
                "ADD null->email", "null/null->STRING/80",
                "DELETE city->null", "STRING/20->null/null",
                "DELETE old->null", "STRING/5->null/null"), columns);
        // Only the customer and stable keys are read, so any other entries in either map go
        // unchecked.
        assertEquals(Map.of("customer", List.of("customer"), "stable", List.of("stable")),
                Map.of("customer", alterer.getEntityNames(AlterType.ALTER).get("customer"),
                        "stable", alterer.getEntityNames(AlterType.NO_CHANGE).get("stable")));
    }

    @Test
    void hintValidationReportsMissingColumn() {
        AlterHintsModel model = hints("customer", "town", "city");
        MultiHashMap<String, String> target = new MultiHashMap<>();
        target.put("customer", "id");
        target.put("customer", "town");
        // Passes because the target's customer has town.
        model.validateToTarget(target, new MultiHashMap<>());

        MultiHashMap<String, String> withoutTown = new MultiHashMap<>();
        withoutTown.put("customer", "id");
        // Without town, validation throws, and the message names the column in quotes.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> model.validateToTarget(withoutTown, new MultiHashMap<>()));
        assertTrue(e.getMessage().contains("'town'"), e.getMessage());
        // A target with no customer entity at all also throws.
        assertThrows(IllegalStateException.class, () -> model.validateToTarget(new MultiHashMap<>(), new MultiHashMap<>()));
    }

    @Test
    void failedCopyKeepsSourceThatAnotherTableIsRenamedTo() throws SQLException {
        // Tables b and a become c and b. The copy from a fails after b's rows went to c's temporary
        // table, so rollback may drop only the temporary tables, never b.
        Col id = new Col("id", "LONG", null);
        EntityAlterConfig<String> source = new EntityAlterConfig<>("e");
        EntityAlterConfig<String> target = new EntityAlterConfig<>("e");
        // Both entities keep their tables under the key k, with the same single id column.
        for (String name : List.of("b", "a")) source.addTableInfo("k", new PhysicalDbTableInfo<>(name, List.of(id), List.of(id)));
        for (String name : List.of("c", "b")) target.addTableInfo("k", new PhysicalDbTableInfo<>(name, List.of(id), List.of(id)));
        AltererSetup<Integer, String> setup = new AltererSetup<>(1, 2);
        setup.addSourceEntity(source);
        setup.addTargetEntity(target);
        List<String> dropped = new ArrayList<>();
        ITableCreator<String> creator = new ITableCreator<>() {
            // Existing tables get a handle named after the table and temporary copies get a t_
            // prefix, so the dropped list tells them apart.
            public ITableHandle getTable(PhysicalDbTableInfo<String> table) { return table::getName; }
            public ITableHandle createTmpTable(PhysicalDbTableInfo<String> table) { return () -> "t_" + table.getName(); }
            public void dropTable(ITableHandle table) { dropped.add(table.getName()); }
            public void renameTable(ITableHandle handle, PhysicalDbTableInfo<String> table) { }
            public long insertIntoTable(ITableHandle from, ITableHandle to, Collection<String> fromColumns,
                    Collection<String> toColumns) throws SQLException {
                // Only the copy out of table a throws; every other copy reports one row.
                if (from.getName().equals("a")) throw new SQLException("value does not fit");
                return 1;
            }
        };
        AbstractModelAlterer<Integer, String> alterer = new AbstractModelAlterer<>(setup, creator, true) {
            public void aboutToDropSourceData() { }
            public void dispose() { }
        };
        alterer.calculateAlteration();
        // execute reports the failure by returning false; this reporter ignores every message.
        assertFalse(alterer.execute(new IAlterationMessagesReporter() {
            public void info(String entity, String column, String problem) { }
            public void warning(String entity, String column, String problem, Throwable t) { }
            public void error(String entity, String column, String problem, Throwable t) { }
        }));
        // Exactly both temporary tables are dropped, c's before b's, and neither source table is
        // dropped.
        assertEquals(List.of("t_c", "t_b"), dropped);
    }
}
