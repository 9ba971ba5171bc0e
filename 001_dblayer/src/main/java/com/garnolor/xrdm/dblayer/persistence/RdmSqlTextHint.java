/*
 * Holds a fixed hint text, returned exactly as given.
 */
package com.garnolor.xrdm.dblayer.persistence;

public class RdmSqlTextHint implements IRdmSqlHints {
	
	private final String hint;
	
	public RdmSqlTextHint(String hint) {
		this.hint = hint;
	}

	public String getHint() {
		return hint;
	}

}
