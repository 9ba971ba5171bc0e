/*
 * Static helpers for SQL text and JDBC housekeeping: placeholder lists, order-by and cast clauses,
 * greatest/least expressions, a debug dump of a query's rows, listing and dropping tables,
 * database type detection and a driver-backed DataSource. Methods share no state. The SQL-building
 * ones append to a caller's builder or return strings. The table and metadata helpers close the
 * connections they open in finally blocks.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class RdmSqlUtil {
	
	/**
	 * Closes the statement first, then the connection. Either may be null, and a failure closing
	 * one is reported without stopping the other from being closed.
	 */
	public static void safeClose(PreparedStatement stmt, Connection conn, ILogger logger) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				safeClosePrintError(logger, e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				safeClosePrintError(logger, e);
			}
		}
	}

	/**
	 * Reports at fatal level through the logger when one is given, otherwise prints the message
	 * and stack trace to standard error; the exception is never rethrown.
	 */
	private static void safeClosePrintError(ILogger logger, SQLException e) {
		String msg = "When closing statement.";
		if( logger!=null ) {
			logger.fatal(msg, e);
		} else {
			System.err.println(msg);
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Example: 3 gives "?,?,?"; zero or a negative size gives an empty string.
	 */
	public static String createSqlPlaceHoldersList(int size) {
		StringBuilder b = new StringBuilder();
		for (int i=0; i<size; i++) {
			if (i>0)
				b.append(',');
			b.append('?');
		}
		return b.toString();
	}

	/**
	 * Adapts the Connector's prepareStatement to the generic debugSelect below.
	 */
	public static String debugSelect(Connector conn, String sql, int columnsCount, ILogger logger) {
		return debugSelect(conn, sql, columnsCount, logger, new IPreparedStatementCreator<Connector>() {
			@Override
			public PreparedStatement prepareStatement(Connector connection, String sql) throws SQLException {
				return connection.prepareStatement(sql);
			}
		});
	}

	public static String debugSelect(Connection conn, String sql, int columnsCount, ILogger logger) {
		return debugSelect(conn, sql, columnsCount, logger, new IPreparedStatementCreator<Connection>() {
			@Override
			public PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
				return connection.prepareStatement(sql);
			}
		});
	}

	/**
	 * Runs the query and returns comma-separated text: a header line of column labels, then one
	 * line per row. Values are read with getString, so SQL nulls appear as the word null. SQL
	 * errors are printed and rethrown unchecked, and the connection itself is left open for the
	 * caller.
	 */
	public static <T> String debugSelect(T conn, String sql, int columnsCount, ILogger logger, IPreparedStatementCreator<T> statementCreator) {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = statementCreator.prepareStatement(conn, sql);
			rs = stmt.executeQuery();
			StringBuilder b = new StringBuilder();
			// Example: a query with 5 columns and columnsCount 3 prints only the first three;
			// columnsCount 0 yields only newlines.
			int colsCount = Math.min(rs.getMetaData().getColumnCount(), columnsCount);
			for(int i=1; i<=colsCount; i++) {
				if(i > 1) b.append(","); 
				b.append(rs.getMetaData().getColumnLabel(i));
			}
			b.append("\n");
			while(rs.next()) {
				for(int i=1; i<=colsCount; i++) {
					if(i > 1) b.append(","); 
					b.append(rs.getString(i));
				}
				b.append("\n");
			}
			return b.toString();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				if(rs != null) rs.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					if(stmt != null) stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends nothing for a null or empty list; otherwise writes " order by " and each column's
	 * SQL, comma-separated, in list order.
	 */
	public static void appendOrderClause(final IRdmSqlBuilder sql, final List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders) {
		if(computedOrders==null || computedOrders.size()==0) {
			return;
		}
		sql.append(" order by ");
	
		boolean first = true;
		for(RdmFilterDefinition.RdmFilterOrderColumn c: computedOrders) {
			if(first) {
				first = false;
			} else {
				sql.append(",");
			}
			sql.append(c.toSql(null, sql)); 
		}
	}

	/**
	 * The DB2 variants render min and max, where the Oracle ones render least and greatest; all
	 * four share one rendering.
	 */
	public static String leastDb2Function(final List<String> cols, boolean canBeNull, String nullDefaultValue) {
		return greatestLeastOracleFunction(cols, canBeNull, nullDefaultValue, "min");
	}

	public static String greatestDb2Function(final List<String> cols, boolean canBeNull, String nullDefaultValue) {
		return greatestLeastOracleFunction(cols, canBeNull, nullDefaultValue, "max");
	}

	public static String leastOracleFunction(final List<String> cols, boolean canBeNull, String nullDefaultValue) {
		return greatestLeastOracleFunction(cols, canBeNull, nullDefaultValue, "least");
	}

	public static String greatestOracleFunction(final List<String> cols, boolean canBeNull, String nullDefaultValue) {
		return greatestLeastOracleFunction(cols, canBeNull, nullDefaultValue, "greatest");
	}

	/**
	 * Renders fn applied to cols. If canBeNull is set, null inputs are replaced by
	 * nullDefaultValue and a result equal to nullDefaultValue is rendered as null.
	 */
	public static String greatestLeastOracleFunction(final List<String> cols, boolean canBeNull, String nullDefaultValue, String fn) {
		StringBuilder b = new StringBuilder();
		if(canBeNull) {
			// Each column gets a case expression that substitutes the default. Example: column A
			// with default 0 becomes "case when A is null then 0 else A end ".
			List<String> nvlCols = new ArrayList<String>();
			for(String c: cols) {
				nvlCols.add("case when "+c+" is null then "+nullDefaultValue+" else "+c+" end ");
			}
			// Compares fn over the substituted columns with the default and yields null on a
			// match, else the same fn call. The returned string wraps this expression once more in
			// the same comparison.
			b.append("case when ").append(fn);
			listOfParameters(b, nvlCols);
			b.append(" = ").append(nullDefaultValue).append(" then null else ").append(fn);
			listOfParameters(b, nvlCols);
			b.append(" end ");
				
			// map a result equal to nullDefaultValue back to null
			return " case when "+b.toString()+" = "+nullDefaultValue+" then null else "+b.toString()+" end ";
		} else {
			// Example: cols [A, B] with fn greatest give "greatest(A,B) ".
			b.append(fn);
			listOfParameters(b, cols);
			return b.toString();
		}
	}

	/**
	 * Writes the items comma-separated inside parentheses, followed by a space; an empty list
	 * gives "() ".
	 */
	private static void listOfParameters(StringBuilder b, List<String> cols) {
		b.append("(");
		boolean first = true;
		for(String c: cols) {
			if(first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c);
		}
		b.append(") ");
	}

	/**
	 * Lets both appendCastAs overloads share one rendering while appending either a builder or a
	 * plain string.
	 */
	private interface IAppendCastAsExpressionAppender<T> {
		void append(IRdmSqlBuilder b, T exp);
	}
	
	public static void appendCastAs(IRdmSqlBuilder b, IRdmSqlBuilder exp, String castType) {
		appendCastAs(b, exp, castType, new IAppendCastAsExpressionAppender<IRdmSqlBuilder>() {
			@Override
			public void append(IRdmSqlBuilder b, IRdmSqlBuilder exp) {
				b.append(exp);
			}
		});
	}

	public static void appendCastAs(IRdmSqlBuilder b, String exp, String castType) {
		appendCastAs(b, exp, castType, new IAppendCastAsExpressionAppender<String>() {
			@Override
			public void append(IRdmSqlBuilder b, String exp) {
				b.append(exp);
			}
		});
	}
	
	/**
	 * Example: exp x with type varchar(10) gives " cast(x as varchar(10)) ".
	 */
	private static <T> void appendCastAs(IRdmSqlBuilder b, T exp, String castType, IAppendCastAsExpressionAppender<T> appender) {
		b.append(" cast(");
		appender.append(b, exp);
		b.append(" as ").append(castType).append(") ");
	}

	/**
	 * A null prefix makes every listed table be dropped.
	 */
	public static void dropAllTables(DataSource ds, String username) throws SQLException {
		dropTablesByPrefix(ds, username, null);
	}

	/**
	 * Drops each table the listing selects, using a new Connector for each table.
	 */
	public static void dropTablesByPrefix(final DataSource ds, String username, String prefix) throws SQLException {
		selectTableByPrefix(ds, username, prefix, new IRdmSelectTablesCommand() {
			@Override
			public void execute(final String tableName) throws SQLException {
				dropTable(ds, tableName);
			}
		});
	}

	/**
	 * The Connector is closed even when opening it or deleting the table throws.
	 */
	public static void dropTable(DataSource ds, String tableName) throws SQLException {
		Connector c = Connector.getConnector(DataSourceImpl.create(ds, null, null));
		try {
			c.open(true);
			c.deleteTable(tableName);
		} finally {
			c.close();
		}
	}

	/**
	 * Lists tables in the default schema by database type and runs the command on each name the
	 * prefix accepts. MSSQL and Oracle query system catalogs through a connection taken from the
	 * data source, while the other types use JDBC getTables. The name is read from the third
	 * column in each branch, matching TABLE_NAME in getTables, which is why the catalog queries
	 * alias it three times.
	 */
	public static void selectTableByPrefix(DataSource ds, String username, String prefix, IRdmSelectTablesCommand tableCommand) throws SQLException {
		ResultSet tablesRs = null;
		Connector c = Connector.getConnector(DataSourceImpl.create(ds, null, null));
		c.open(false);
		Connection connection = ds.getConnection();
		PreparedStatement ps = null;
		try {
			switch(c.getType()) {
			case MSSQL:
				ps = connection.prepareStatement("SELECT t.name as a, t.name as b, t.name as name FROM sys.tables t inner join sys.schemas s on s.schema_id = t.schema_id where s.name = ?");
				int i = 1;
				// The driver's default schema name limits the listing to that schema.
				ps.setString(i++, c.getMetaData().getDefaultSchemaName());
				tablesRs = ps.executeQuery();
				while (tablesRs.next()) {
					String tableName = tablesRs.getString(3);
					executeTableCommandByPrefix(tableCommand, prefix, tableName);
				}
				break;
			case ORACLE:
				ps = connection.prepareStatement("SELECT table_name as a, table_name as b, table_name as name FROM user_tables where dropped = 'NO' or dropped is null");
				tablesRs = ps.executeQuery();
				while (tablesRs.next()) {
					String tableName = tablesRs.getString(3);
					executeTableCommandByPrefix(tableCommand, prefix, tableName);
				}
				break;
			case TERADATA:
				// A null username makes Teradata unsupported; otherwise only the default schema is
				// listed, with no catalog filter.
				if (username == null) {
					throw new RuntimeException("Drop tables in Teradata is not supported.");
				} else
					tablesRs = c.getMetaData().getMetaData().getTables(null, c.getMetaData().getDefaultSchemaName(), null, new String[]{"TABLE"});
				break;
			default:
				tablesRs = c.getMetaData().getMetaData().getTables(c.getMetaData().getDefaultCatalogName(), c.getMetaData().getDefaultSchemaName(), null, new String[]{"TABLE"});
				break;
			}
			// Reads the rows for the metadata branches; the MSSQL and Oracle branches read their
			// own rows in the loops above.
			while (tablesRs.next()) {
				String tableName = tablesRs.getString(3);
				executeTableCommandByPrefix(tableCommand, prefix, tableName);
			}
		} finally {
			// Closes the result set, statement, JDBC connection and Connector, in that order.
			if (tablesRs != null)
				tablesRs.close();
			if (ps != null)
				ps.close();
			connection.close();
			c.close();
		}
	}

	private static void executeTableCommandByPrefix(IRdmSelectTablesCommand tableCommand, String prefix, String tableName) throws SQLException {
		// Runs the command when prefix is null or equals the table name ignoring case. Example:
		// prefix "abc" matches table ABC but not ABC_1.
		if (prefix == null || prefix.toUpperCase().equals(tableName.toUpperCase())) {
			tableCommand.execute(tableName);
		}
	}

    /**
     * Reads the database type and maximum table name length once, then returns a fixed snapshot
     * after the Connector is closed. Column names report the same limit as table names.
     */
    public static IRdmDbInfo getDbInfo(DataSource dataSource) throws SQLException {
        Connector c = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
        c.open(false);
        try {
            IDriverMetadata metaData = c.getMetaData();
            final RdmDatabaseType dbType = detectDatabaseType(metaData);
            final int maxIdentifierLenght = metaData.getMaxTableNameLength();
            return new IRdmDbInfo() {
                @Override
                public int getMaxTableNameLength() {
                    return maxIdentifierLenght;
                }

                @Override
                public int getMaxColumnNameLength() {
                    return maxIdentifierLenght;
                }

                @Override
                public RdmDatabaseType getDatabaseType() {
                    return dbType;
                }
            };
        } finally {
            c.close();
        }
    }

	/**
	 * Compares the driver's type string to known names ignoring case, and MSSQL maps to MSSQL2005.
	 * Any other value, including null, throws IllegalStateException.
	 */
	private static RdmDatabaseType detectDatabaseType(IDriverMetadata metaData) {
		String type = metaData.getType();
		if ( isOfType(type, "ORACLE") )
			return RdmDatabaseType.ORACLE;
		else if ( isOfType(type, "POSTGRESQL") )
			return RdmDatabaseType.POSTGRES;
		else if ( isOfType(type, "DB2") )
			return RdmDatabaseType.DB2;
		else if ( isOfType(type, "H2") )
			return RdmDatabaseType.H2;
		else if ( isOfType(type, "MSSQL") )
			return RdmDatabaseType.MSSQL2005;
		else if ( isOfType(type, "DERBY") )
			return RdmDatabaseType.DERBY;
		else if (isOfType(type, "TERADATA"))
			return RdmDatabaseType.TERADATA;
		else
			throw new IllegalStateException("Unknown '" + type + "' database type.");
	}

	private static boolean isOfType(String sType, String type) {
		// Calling equalsIgnoreCase on the constant lets a null type fail to match instead of
		// throwing.
		return type.equalsIgnoreCase(sType);
	}

	/**
	 * Instantiates the driver class once by reflection and returns a minimal DataSource that
	 * connects through it with the given URL and credentials. Any reflection failure is rethrown
	 * unchecked.
	 */
	public static DataSource createDataSource(String driverClass, final String connectionUrl, final String username, final String password) {
		try {
			final Driver driver = (Driver) Class.forName(driverClass).newInstance();
			return new DataSource() {


				@Override
				public <T> T unwrap(Class<T> iface) throws SQLException {
					// Unwrapping is not supported: null is returned for any interface, and
					// isWrapperFor is always false.
					return null;
				}

				@Override
				public boolean isWrapperFor(Class<?> iface) throws SQLException {
					return false;
				}

				@Override
				public void setLoginTimeout(int seconds) throws SQLException {
					// The login timeout is only stored and reported back; connecting does not read
					// it.
					timeout = seconds;
				}

				@Override
				public void setLogWriter(PrintWriter out) throws SQLException {
					logWriter = out;
				}
				private int timeout = 0;

				@Override
				public int getLoginTimeout() throws SQLException {
					return timeout;
				}

				// Defaults to standard output and is only stored for getLogWriter.
				private PrintWriter logWriter = new PrintWriter(System.out);

				@Override
				public PrintWriter getLogWriter() throws SQLException {
					return logWriter;
				}

				@Override
				public Connection getConnection(String username, String password) throws SQLException {
					// Credentials go to the driver as the user and password properties;
					// Properties.setProperty throws on a null username or password.
					Properties properties = new Properties();
					properties.setProperty("user", username);
					properties.setProperty("password", password);
					return driver.connect(connectionUrl, properties);
				}

				@Override
				public Connection getConnection() throws SQLException {
					// Uses the credentials captured when the data source was created.
					return getConnection(username, password);
				}

				@Override
				public Logger getParentLogger() throws SQLFeatureNotSupportedException {
					throw new SQLFeatureNotSupportedException(getClass().getName()+".getParentLogger() not implemented");
				}
			};
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Callback run once for each table name that selectTableByPrefix accepts.
     */
    public static interface IRdmSelectTablesCommand {
        public void execute(String tableName) throws SQLException;
    }

    /**
     * Returns the fixed fragment " < 0 " for callers to append after an expression.
     */
    public static String isImportedRecordNewByGpkCondition() {
		return " < 0 ";
	}

	/**
	 * Lets debugSelect prepare statements from either a Connector or a JDBC Connection.
	 */
	private static interface IPreparedStatementCreator<T> {
		PreparedStatement prepareStatement(T connection, String sql) throws SQLException;
	}
}
