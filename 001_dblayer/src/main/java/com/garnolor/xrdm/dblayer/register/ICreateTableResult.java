/*
 * Marker type for table creation results; it declares no methods.
 */
package com.garnolor.xrdm.dblayer.register;

public interface ICreateTableResult {
}
