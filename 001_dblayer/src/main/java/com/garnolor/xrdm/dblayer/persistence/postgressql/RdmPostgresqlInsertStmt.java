/*
 * PostgreSQL insert statement that replaces the inherited upsert batch with one "insert ... on
 * conflict ... do update" statement when batching is on and the table's primary key covers the
 * update key columns. Otherwise it uses the inherited batch. The SQL text and the parameter
 * binding must follow the same order: all inserted columns first, then the non-key columns for the
 * set list, then the key columns for the where clause.
 */
package com.garnolor.xrdm.dblayer.persistence.postgressql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultInsertStmt;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public class RdmPostgresqlInsertStmt extends RdmDefaultInsertStmt {

	public RdmPostgresqlInsertStmt(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, DataSource dataSource,ILogger logger, int batchSize, IRdmStatementsInternal statements,IRdmTableNaturalColumn[] updateKeyColumns) {
		super(table, columns, dataSource, logger, batchSize, statements,updateKeyColumns);
	}

	public RdmPostgresqlInsertStmt(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, Connection conn, ILogger logger, int batchSize, IRdmStatementsInternal statements, IRdmTableNaturalColumn[] updateKeyColumns) {
		super(table, columns, conn, logger, batchSize, statements,updateKeyColumns);
	}

	
	
	@Override
	protected IBatch createUpsertBatch(IRdmPersistenceLayer.IRdmPhysicalTable table, int batchSize) throws SQLException {		
		// Falls back to the inherited upsert when the batch size is zero or when hasPrimaryKeyOn
		// returns false for the update keys.
		if(batchSize!=0 && table.hasPrimaryKeyOn(updateKeyColumns)){
			return new Batch(table, getConnection(), batchSize) {

				@Override
				protected String createSql(IRdmPersistenceLayer.IRdmPhysicalTable table) {
					table.getPkColumns();
					IRdmSqlBuilder b=statements.createSqlBuilder();
					// Gives the insert target the alias t, which the where clause uses to refer to
					// the row already stored.
					appendInsertSql(table, b,"t");
					b.append(" on conflict (");
					GwtIterableUtils.appendJoinArray(b,updateKeyColumns , ",", (builder,column)->{builder.append(column);});
					b.append(") do update set ");
					GwtIterableUtils.appendJoinCollection(b, notKeyColumns, ",", (builder,column)->{
						builder.append(column).append(" = ? ");
					});				
					b.append(" where ");
					// For key id and non-key columns a and b, this yields "on conflict (id) do
					// update set a = ? ,b = ? where t.id = ?".
					GwtIterableUtils.appendJoinArray(b, updateKeyColumns, " and ", (builder,column)->{builder.append("t.").append(column).append(" = ? ");});
					return b.getText();
				}

				@Override
				public void setInsertParameters(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException {
					// Binds values in placeholder order, passing the returned index from one call
					// to the next. For inserted columns id, a, b and key id, the binding order is
					// id, a, b, then a, b, then id, six values in all.
					int index=setStatementValues(col2values, columns, statements, stmt);
					index=setStatementValues(col2values, notKeyColumns.toArray(new IRdmTableNaturalColumn[0]), statements, stmt,index);
					setStatementValues(col2values, updateKeyColumns, statements, stmt,index);
				}
			};
		}else{
			return super.createUpsertBatch(table, batchSize);
		}
		
		
	}

}
