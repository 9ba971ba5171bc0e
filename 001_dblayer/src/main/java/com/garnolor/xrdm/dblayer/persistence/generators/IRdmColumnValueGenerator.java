package com.garnolor.xrdm.dblayer.persistence.generators;

import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;

/**
 * Interface for so called generators to fill table columns with data
 */
public interface IRdmColumnValueGenerator {
    /**
     * Generate new value for a column
     */
    Object generate(IRdmTransaction transaction);
}
