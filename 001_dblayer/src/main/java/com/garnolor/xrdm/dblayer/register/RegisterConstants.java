package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.serialize.StringEscape;

public interface RegisterConstants {
    String TMP_TABLE_ESCAPE_PREFIX = "\u0000";
    String SQL_COLUMN_NAME_PREFIX = "c";
    String TMP_TABLE_NAME_PREFIX = "t";
    String SQL_TABLE_NAME_PREFIX = "t";
    String TABLE_NAME_COLUMN_NAME = "tn";
    String RENAMED_TABLE_NAME_COLUMN_NAME = "rtn";
    String TABLE_TABLE_NAME = "ts";
    String COLUMN_TABLE_NAME = "cs";
    String COLUMN_NAME_COLUMN_NAME = "cn";
    String RENAMED_COLUMN_NAME_COLUMN_NAME = "rcn";


    RegisterConstants INSTANCE = new RegisterConstants() {};

    StringEscape NAME_ESCAPER = new StringEscape(RegisterConstants.TMP_TABLE_ESCAPE_PREFIX, '|', "@");

    default String deescapeTableName(String name) {
        return NAME_ESCAPER.descape(name);
    }

    default String escapeTableName(String name) {
        return NAME_ESCAPER.escape(name);
    }

    static RegisterConstants get() {
        return INSTANCE;
    }
}
