package com.garnolor.xrdm.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Back-end compile of one expression for one database, with the columns replaced by their SQL
 * names. All dialects share one static function map, so each dialect's test class runs in a JVM
 * of its own (see the Surefire settings).
 */
abstract class BackEndDialect {

    private record Column(String name, String sqlName, RdmExprType type) {
    }

    private static final Column[] COLUMNS = {
            new Column("name", "T.NAME", RdmExprType.STRING), new Column("created", "T.CREATED_AT", RdmExprType.DATETIME)};

    private final RdmExprDatabaseType databaseType;
    private final String expected;

    BackEndDialect(RdmExprDatabaseType databaseType, String expected) {
        this.databaseType = databaseType;
        this.expected = expected;
    }

    @Test
    void compilesToTheDatabasesSql() {
        RdmCompilerColumnReplacer<Column> replacer = new RdmCompilerColumnReplacer<>(true, true,
                new RdmCompilerColumnReplacer.IRdmCompilerColumnAdapter<Column>() {
                    @Override
                    public boolean hasName(Column column, String name) {
                        return column.name().equals(name);
                    }

                    @Override
                    public String getSqlName(Column column) {
                        return column.sqlName();
                    }

                    @Override
                    public RdmExprType getType(Column column) {
                        return column.type();
                    }

                    @Override
                    public String getName(Column column) {
                        return column.name();
                    }
                });
        RdmCompilerColumnReplacer.RdmCompilerColumnReplacerResult result = replacer.compile(
                "length(concat(concat(name, '-'), '!')) > ? or created < now()", COLUMNS, true, databaseType);
        assertEquals(expected, result.getCompiledExpression(), String.valueOf(result.getErrors()));
    }
}
