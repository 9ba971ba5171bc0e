/*
 * Extends IRdmExecute with two ways to end a prepared execution: finish and safeFinish.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmPreparedExecute extends IRdmExecute {

    public void finish();

    public void safeFinish();
}
