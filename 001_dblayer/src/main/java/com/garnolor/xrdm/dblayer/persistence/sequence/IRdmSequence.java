package com.garnolor.xrdm.dblayer.persistence.sequence;

import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;

/**
 * Sequence of unique id values.
 * 
 */
public interface IRdmSequence {
	/**
	 * Retrieve next sequence number for an id.
	 * 
	 * @return the next sequence number
	 */
	public long next();

	/**
	 * Reload the current value using the given transaction.
	 * 
	 * @param tran transaction used to read the current value
	 */
	public void update(IRdmTransaction tran);

}
