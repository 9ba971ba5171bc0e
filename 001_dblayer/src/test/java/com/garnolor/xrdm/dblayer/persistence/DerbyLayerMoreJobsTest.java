/*
 * Runs AbstractLayerMoreJobsTest on one embedded Derby database per class, created once in a
 * static temporary folder. The class also supplies the exact SQL text expected when the shared
 * filter expression is compiled for Derby.
 */
package com.garnolor.xrdm.dblayer.persistence;

import java.nio.file.Path;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layer's further jobs on an embedded Derby database in a temporary folder.
 */
class DerbyLayerMoreJobsTest extends AbstractLayerMoreJobsTest {

    @TempDir
    static Path folder;

    private static DataSource dataSource;

    @BeforeAll
    static void createDatabase() {
        dataSource = TestDatabases.derby(folder);
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected String expectedCompiledExpression() {
        // Spaces, parentheses and the single ? placeholder must match character for character.
        return " ( (length( (NAME || '-') )  > ?)  and  (CREATED < CURRENT_TIMESTAMP) ) ";
    }
}
