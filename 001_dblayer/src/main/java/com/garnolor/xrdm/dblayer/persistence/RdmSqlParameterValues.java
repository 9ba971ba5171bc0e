/*
 * Collects positional parameter values with their column types, then binds them to a prepared
 * statement or hands them to a select builder sorted by index. Values are kept in the order they
 * were added. Before binding, each index must lie between 1 and the number of stored values.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RdmSqlParameterValues {

	private final List<RdmParameterValue> pars = new ArrayList<>();

	public void setValue(int index, Object value, RdmColumnType type) {
		pars.add(new RdmParameterValue(index, value, type));
	}
	
	private static class RdmParameterValue {
		
		private final Object value;

		private final int index;
		
		private final RdmColumnType type;
		
		RdmParameterValue(int index, Object value, RdmColumnType type) {
			this.index = index;
			this.value = value;
			this.type = type;
		}
		
		public void setValue(PreparedStatement stmt, IRdmStatementsInternal statements) throws SQLException {
			statements.getAccessStrategy(type).toSqlStatement(index, value, stmt);
		}
	}
	
	public void setParameters(PreparedStatement stmt, IRdmStatementsInternal statements) throws SQLException {
		// Called only for its index check, so a bad index fails before any value is bound.
		getCountParameters();
		for(RdmParameterValue p: pars) {
			p.setValue(stmt, statements);
		}
	}

	public int getCountParameters() {
		int c = pars.size();
		for(RdmParameterValue p: pars) {
			// Example: indices 1, 2 and 4 give a size of 3, so 4 throws.
			if (1 <= p.index && p.index <= c) {
				// ok
			} else {
				throw new RdmSqlException("Internal error.");
			}
		}
		return c;
	}

	public void clear() {
		pars.clear();
	}

	public void registerParameters(IRdmStatements.IRdmSqlSelectBuilder b) {
		pars.stream().sorted((par1,par2)->Integer.compare(par1.index,par2.index)).forEach(par->b.registerParameter(par.type, par.value));
	}

}
