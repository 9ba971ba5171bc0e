package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.SQLException;

public interface IRdmAfterTableCreateSqlRunner {

  /**
   * Called after the table has been created on DB.
   */
  void run(String physicalTableName, String architectName, Connector conn) throws SQLException;

  /**
   * No-op runner for tables that need no extra SQL after creation.
   */
  IRdmAfterTableCreateSqlRunner EMPTY = (physicalTableName, architectName, conn) -> {
  };
}
