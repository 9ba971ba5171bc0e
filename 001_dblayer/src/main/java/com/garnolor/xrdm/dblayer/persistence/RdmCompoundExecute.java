/*
 * Runs the added commands in insertion order and sums the counts they return. The first failure
 * stops the remaining commands and is rethrown as RdmSqlException.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.util.ArrayList;
import java.util.List;

public class RdmCompoundExecute implements IRdmExecute {
	private List<IRdmExecute> commands = new ArrayList<>();
	
	
	@Override
	public long execute() {
		// Counts from 1 and moves on only after a success, so a failure in the third command is
		// reported as step 3.
		int step = 1;
		try {
			long cntr = 0l;
			for(IRdmExecute c : commands) {
				cntr += c.execute();
				step++;
			}
			return cntr;
		} catch (Exception e) {
			throw new RdmSqlException("Compound execute threw an exception '"+e.getMessage()+"' in "+step+". step of "+commands.size()+" steps.",e);
		}
	}

	/**
	 * Does nothing; the value is not passed to the contained commands.
	 */
	@Override
	public void setValue(int i, Object id, RdmColumnType type) {
	}

	/**
	 * Null commands are dropped without an error.
	 */
	public void addExecute(IRdmExecute execute) {
		if (execute != null) 
			commands.add(execute);
	}

}
