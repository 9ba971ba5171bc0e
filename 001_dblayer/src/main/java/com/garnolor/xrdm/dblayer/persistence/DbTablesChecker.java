/*
 * Compares the columns a table definition expects with the columns the database reports, producing
 * a diff, and renders such a diff as readable error text. A Synchronizer pairs columns by
 * upper-cased name, using the SQL name when the column provides one. It tests each pair with a
 * matcher that also requires the database type, mapped back to an RdmColumnType, to be able to
 * hold the model type. A table the database does not report yields a diff built from the
 * configured columns alone.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.dqc.commons.util.compare.Synchronizer.IIdentityMatcher;
import com.garnolor.dqc.commons.util.compare.Synchronizer.ISyncKey;
import com.garnolor.dqc.commons.util.compare.Synchronizer.SyncResult;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlBuilderNamedItem;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.diff.RdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.diff.SqlConversionUtils;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;
import com.garnolor.xrdm.dblayer.register.ISqlTable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class DbTablesChecker {

  private final IRdmDataSource ds;

  public DbTablesChecker(IRdmDataSource ds) {
    this.ds = ds;
  }

  /**
   * Queries the data source by table name; a null result makes the diff treat the table as absent.
   */
  public IRdmTableDiff checkTable(IRdmPhysicalTable table) throws SQLException {
    return createTableDiff(table.getName(), Arrays.asList(table.getColumns()), ds.getTable(table.getName()));
  }

  /**
   * Reuses the ISqlTable already fetched for each entry instead of querying again, and returns one
   * diff per key of the input map.
   */
  protected Map<IRdmPhysicalTable, IRdmTableDiff> checkTables(Map<IRdmPhysicalTable, ISqlTable> tables) {
    return
        tables.entrySet().stream().collect(Collectors.toMap(
          Map.Entry::getKey,
          pair -> {
            IRdmPhysicalTable physicalTable = pair.getKey();
            Collection<IRdmTableNaturalColumn> naturalColumns = Arrays.asList(physicalTable.getColumns());
            return createTableDiff(physicalTable.getName(), naturalColumns, pair.getValue());
          }));
  }

  private IRdmTableDiff createTableDiff(String tableName, Collection<IRdmTableNaturalColumn> configColumns, ISqlTable ti) {
    // Both names are upper-cased before comparing, so model column "Name" matches DB column
    // "NAME". The type check runs first.
    IIdentityMatcher<IRdmTableNaturalColumn, ISqlColumn> identity = new IIdentityMatcher<IRdmTableNaturalColumn, ISqlColumn>() {

      @Override
      public boolean matches(IRdmTableNaturalColumn left, ISqlColumn right) {
        RdmColumnType leftType = left.getType();
        // Converts the DB type, size and decimals into an RdmColumnType; a null result makes
        // typesCompatible return false.
        RdmColumnType rightType = SqlConversionUtils.sqlType2Rdm(right.getType(), right.getSize(), right.getDecimals());
        String leftName = StringUtil.toUpperCaseSafe(getNameFromTableColumn(left));
        String rightName = StringUtil.toUpperCaseSafe(right.getName());
        return typesCompatible(leftType, rightType) && leftName.equals(rightName);
      }
    };
    // Uses the same upper-cased names as the matcher, so pairing by key and identity testing agree
    // on names.
    ISyncKey<IRdmTableNaturalColumn, ISqlColumn, String> nameKey = new ISyncKey<IRdmTableNaturalColumn, ISqlColumn, String>() {

      @Override
      public String getLeftKey(IRdmTableNaturalColumn left) {
        return StringUtil.toUpperCaseSafe(getNameFromTableColumn(left));
      }

      @Override
      public String getRightKey(ISqlColumn right) {
        return StringUtil.toUpperCaseSafe(right.getName());
      }
    };
    Synchronizer<IRdmTableNaturalColumn, ISqlColumn> synchronizer = new Synchronizer<>(identity, nameKey);

    // A null table info means the database has no such table.
    if (ti != null) {
      SyncResult<IRdmTableNaturalColumn, ISqlColumn> result = synchronizer.synchronize(configColumns, ti.getColumns());

      return new RdmTableDiff(tableName, result.getOnlyLeft(), result.getOnlyRight(), result.getMatched());
    } else {
      return new RdmTableDiff(tableName, configColumns);
    }
  }

  private String getNameFromTableColumn(IRdmTableNaturalColumn column) {
    // Prefers the SQL name when the column is also a builder named item and that name is non-null;
    // otherwise the logical name.
    if (column instanceof IRdmSqlBuilderNamedItem) {
      IRdmSqlBuilderNamedItem c = (IRdmSqlBuilderNamedItem) column;
      return c.getSqlName() != null ? c.getSqlName() : column.getName();
    } else {
      return column.getName();
    }
  }

  /**
   * Accepts a model type stored in an equal or wider DB type. BIG_INTEGER holds LONG_INTEGER,
   * INTEGER or BOOLEAN; LONG_INTEGER holds INTEGER or BOOLEAN; INTEGER holds BOOLEAN; STRING holds
   * the reference and text types. The reverse is refused: model BIG_INTEGER against DB INTEGER
   * gives false.
   */
  private boolean typesCompatible(RdmColumnType modelType, RdmColumnType dbType) {
    // A DB type with no known mapping never counts as compatible.
    if (dbType == null) {
      return false;
    }
    if (modelType.equals(dbType)) {
      return true;
    }
    switch (dbType) {
      case BIG_INTEGER:
        return modelType.equals(RdmColumnType.LONG_INTEGER) || modelType.equals(RdmColumnType.INTEGER) || modelType.equals(RdmColumnType.BOOLEAN);
      case LONG_INTEGER:
        return modelType.equals(RdmColumnType.INTEGER) || modelType.equals(RdmColumnType.BOOLEAN);
      case INTEGER:
        return modelType.equals(RdmColumnType.BOOLEAN);
      case STRING:
        return modelType.equals(RdmColumnType.MNREFERENCES) || modelType.equals(RdmColumnType.IDS_MNREFERENCES)
          || modelType.equals(RdmColumnType.CASE_INSENSITIVE_STRING) || modelType.equals(RdmColumnType.CASE_SENSITIVE_STRING)
          || modelType.equals(RdmColumnType.LONGTEXT);
      default:
        return false;
    }
  }

  /**
   * Returns null when the table does not exist or has no column diffs. Otherwise it returns a
   * header followed by one line per non-empty category. For example, missing columns A and B add
   * "\nFollowing columns were not found in the DB: A,B".
   */
  public static String createDiffReport(String tableName, IRdmTableDiff diff) {
    if (diff.tableExists() && diff.getColumnDiffs().size() > 0) {
      Collection<IRdmTableNaturalColumn> missing = diff.getMissingColumns();
      StringBuilder errors = new StringBuilder();

      // The flag puts commas only between names; it is reset before each list.
      boolean first = true;
      if (missing != null && missing.size() > 0) {
        errors.append("\nFollowing columns were not found in the DB: ");
        for (IRdmTableNaturalColumn col : missing) {
          if (!first) {
            errors.append(",");
          }
          errors.append(col.getName());
          first = false;
        }
      }
      Collection<ISqlColumn> redundant = diff.getRedundantColumns();
      if (redundant != null && redundant.size() > 0) {
        errors.append("\nFollowing DB columns are not defined in the configuration: ");
        first = true;
        for (ISqlColumn col : redundant) {
          if (!first) {
            errors.append(",");
          }
          errors.append(col.getName());
          first = false;
        }
      }
      Map<IRdmTableNaturalColumn, ISqlColumn> mm = diff.getMismatchedColumns();
      if (mm != null && mm.size() > 0) {
        errors.append("\nMismatching columns (incompatible types in DB & configuration): ");
        first = true;
        for (Map.Entry<IRdmTableNaturalColumn, ISqlColumn> entry : mm.entrySet()) {

          if (!first) {
            errors.append(",");
          }
          final IRdmTableNaturalColumn model = entry.getKey();
          final ISqlColumn db = entry.getValue();

          // The DB type is derived again only for display, and shows as "unknown" when the mapping
          // yields null.
          final RdmColumnType dbType = SqlConversionUtils.sqlType2Rdm(db.getType(), db.getSize(), db.getDecimals());

          errors.append(model.getName());
          errors.append("[model type: ").append(model.getType().name())
              .append(", DB type: ")
              .append(dbType != null ? dbType.name() : "unknown")
              .append("]");

          first = false;
        }
      }
      return "Error ensuring table " + tableName + " (model has changed?)" + errors.toString();
    }
    return null;
  }

}
