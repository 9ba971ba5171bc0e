/*
 * Binds one value of a given column type into a PreparedStatement at a given index. The default
 * adapter fetches the access strategy for the type from the overrider and lets it do the work, so
 * the overrider must not be null for it.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource.IRdmAccessStrategyOverrider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IRdmSqlValueAdapter {

    IRdmSqlValueAdapter DEFAULT_VALUE_ADAPTER = new IRdmSqlValueAdapter() {
        @Override
        public void toSqlStatement(int index, PreparedStatement statement, RdmColumnType type, Object value, IRdmAccessStrategyOverrider accessStrategyOverrider)
                throws SQLException {
            // The strategy takes the value before the statement, the reverse of this method's own
            // argument order.
            accessStrategyOverrider.getAccessStrategy(type).toSqlStatement(index, value, statement);
        }
    };

    public void toSqlStatement(int index, PreparedStatement statement, RdmColumnType type, Object value, IRdmAccessStrategyOverrider accessStrategyOverrider)
            throws SQLException;
}
