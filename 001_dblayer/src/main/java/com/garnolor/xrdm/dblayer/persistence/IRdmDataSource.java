/*
 * Database access contract for the table layer: creating, inspecting, renaming and dropping
 * physical tables and temporary tables, reporting database limits, generating valid SQL names and
 * building a persistence layer.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.register.ISqlTable;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

public interface IRdmDataSource {

  public DataSource getDataSource();

  public void reinitializeTableRegister() throws SQLException;

  public void createTable(IRdmPhysicalTable table) throws SQLException;

  IRdmPhysicalTable createTmpTable(IRdmPhysicalTable table) throws SQLException;

  /**
   * DbTablesChecker treats a null result as a table that does not exist in the database.
   */
  public ISqlTable getTable(String tableName) throws SQLException;

  /**
   * Looks up several tables at once, keyed by the requested tables; DbTablesChecker.checkTables
   * consumes a map of this shape.
   */
  public Map<IRdmPhysicalTable, ISqlTable> getTables(Collection<IRdmPhysicalTable> tables) throws SQLException;

  public void initTable(IRdmPhysicalTable table) throws SQLException;

  public void initTable(IRdmPhysicalTable table, boolean strict) throws SQLException;

  public void dropTables(String username, String regexTableFilter) throws SQLException;

  /**
   * Delegates with an empty overrider, so no per-type access strategy is substituted.
   */
  default IRdmPersistenceLayer createPersistenceLayer(ILogger logger) throws SQLException {
    return createPersistenceLayer(logger, Optional.empty());
  }

  public IRdmPersistenceLayer createPersistenceLayer(ILogger logger, Optional<IRdmAccessStrategyOverrider> overrider) throws SQLException;

  public IRdmDbInfo getDbInfo() throws SQLException;

  public void renameTable(IRdmPhysicalTable table, PhysicalDbTableInfo<RdmColumnType> tableInfo) throws SQLException;

  public String generateValidSqlName(String baseName, Set<String> metadataNames, Set<String> dbNames) throws SQLException;

  public boolean dropTable(String tableName) throws SQLException;

  public void dropAllTempTables(Collection<String> excludedNames) throws SQLException;

  /**
   * Lets a caller pick the JDBC access strategy for each column type when building a persistence
   * layer.
   */
  public interface IRdmAccessStrategyOverrider {
    IJdbcIOStrategy getAccessStrategy(RdmColumnType columnType);
  }
}
