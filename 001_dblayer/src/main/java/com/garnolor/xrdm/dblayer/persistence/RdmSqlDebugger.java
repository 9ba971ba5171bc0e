package com.garnolor.xrdm.dblayer.persistence;

import java.sql.Statement;

public class RdmSqlDebugger {

    /**
     * Read once at class load; set with -Drdm.showSql=true. Later changes to the property have no
     * effect.
     */
    private static boolean SHOW_SQL = Boolean.getBoolean("rdm.showSql");

    public static void reportSql(String label, String data) {
        if (!SHOW_SQL) {
            return;
        }
        System.out.println("[RDM.SQL][" + label + "] " + data);
        // Flushed so each line appears immediately, even if the process stops right after.
        System.out.flush();
    }

    /** Reports the query text and then the statement's toString(), ignoring any failure of the latter. */
    public static void safeReportSql(String label, Statement statement, String unparams) {
        reportSql(label, "QUERY    : " + unparams);
        try {
            String s = statement.toString();
            reportSql(label, "STATEMENT: " + s);
        } catch (Throwable e) {
        }
    }
}
