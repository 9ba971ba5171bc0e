/*
 * Maps a JDBC java.sql.Types code, plus precision and scale, to an RdmColumnType, and returns null
 * for any code not listed. DATE and TIMESTAMP both map to DATETIME. Character types and CLOB
 * become STRING, binary types become BLOB, and BIT, BOOLEAN, INTEGER, SMALLINT and TINYINT map
 * directly. Only NUMERIC and DECIMAL depend on precision and scale.
 */
package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.sql.Types;

public class SqlConversionUtils {

    public static RdmColumnType sqlType2Rdm(final int sqlType, final int numDigits, final int decDigits) {
        switch (sqlType) {
            case Types.BIT : return RdmColumnType.BOOLEAN;
            case Types.DATE : return RdmColumnType.DATETIME;
            case Types.TIMESTAMP : return RdmColumnType.DATETIME;

            case Types.VARCHAR : return RdmColumnType.STRING;
            case Types.NVARCHAR : return RdmColumnType.STRING;
            case Types.LONGVARCHAR : return RdmColumnType.STRING;
            case Types.LONGNVARCHAR : return RdmColumnType.STRING;
            case Types.CLOB : return RdmColumnType.STRING;

            case Types.DOUBLE : return RdmColumnType.FLOAT;
            case Types.FLOAT : return RdmColumnType.FLOAT;

            // Same rule as DECIMAL below. A scale of -1 or above 0 gives FLOAT; otherwise
            // precision decides: (1,0) gives BOOLEAN, (10,0) gives INTEGER, (19,0) gives
            // LONG_INTEGER and (21,0) gives BIG_INTEGER.
            case Types.NUMERIC : return decDigits == -1 || decDigits > 0 ? RdmColumnType.FLOAT : (numDigits == 1 ? RdmColumnType.BOOLEAN : (numDigits <= 10 ? RdmColumnType.INTEGER : (numDigits <= 20 ? RdmColumnType.LONG_INTEGER : RdmColumnType.BIG_INTEGER)));
            case Types.DECIMAL : return decDigits == -1 || decDigits > 0 ? RdmColumnType.FLOAT : (numDigits == 1 ? RdmColumnType.BOOLEAN : (numDigits <= 10 ? RdmColumnType.INTEGER : (numDigits <= 20 ? RdmColumnType.LONG_INTEGER : RdmColumnType.BIG_INTEGER)));

            case Types.BINARY : return RdmColumnType.BLOB;
            case Types.LONGVARBINARY : return RdmColumnType.BLOB;
            case Types.BLOB : return RdmColumnType.BLOB;

            case Types.BOOLEAN : return RdmColumnType.BOOLEAN;

            case Types.INTEGER : return RdmColumnType.INTEGER;
            case Types.SMALLINT : return RdmColumnType.INTEGER;
            case Types.BIGINT : return RdmColumnType.LONG_INTEGER;

            case Types.TINYINT : return RdmColumnType.INTEGER;
            default : return null;
        }
    }
}
