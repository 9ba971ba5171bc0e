/*
 * Hands out increasing long ids that continue from a maximum read from the database. The
 * constructor and update both run the stored max query through updateInternal, which replaces the
 * counter; next then only increments it in memory.
 */
package com.garnolor.xrdm.dblayer.persistence.sequence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.server.logging.LoggerWrapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RdmSequence implements IRdmSequence {
	/**
	 * Replaced, not reset, on every reload, so next continues from the last maximum read.
	 */
	private AtomicLong id;
	private final IRdmSqlBuilder maxSelectStr; 
	private final IRdmTableNaturalColumn maxColumn;
	private final LoggerWrapper logger = LoggerWrapper.from(RdmSequence.class, "rdm-sql");

	
	public RdmSequence(IRdmPersistenceLayer persistenceLayer, IRdmSqlBuilder maxSelectStr, IRdmTableNaturalColumn maxColumn) {
		this.maxSelectStr = maxSelectStr;
		this.maxColumn = maxColumn;
		updateInternal(persistenceLayer);

	}
	/**
	 * Accepts IRdmStatements so both a persistence layer and a transaction can run the query.
	 */
	private void updateInternal(IRdmStatements persistenceLayer) {
		logger.debug("Updating sequence: " + maxSelectStr.toString());
		IRdmSelect maxSelect = persistenceLayer.createSelect(maxSelectStr, new IRdmTableNaturalColumn[] { maxColumn },
				null);
		List<IRdmRow> select = maxSelect.select();
		// Checked only when assertions are enabled; the max query must yield exactly one row.
		assert select != null && select.size() == 1;
		Long id = select.get(0).getLong(maxColumn);
		// An empty table yields a null max, so the counter starts at 0 and next returns 1; a max
		// of 41 makes next return 42.
		if (id == null)
			this.id = new AtomicLong(0);
		else
			this.id = new AtomicLong(id);
	}

	@Override
	public long next() {
		return id.incrementAndGet();
	}
	@Override
	public void update(IRdmTransaction tran) {
		updateInternal(tran);		
	}
	 
}
