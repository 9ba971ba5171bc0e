/*
 * Wraps another select builder and forwards every call to it, with one addition. Each column
 * passed to registerColumn is also added to a caller-supplied collection, when that collection is
 * not null, before the delegate registers it. The caller thus learns which columns the select
 * registers while the delegate still builds the text. Forwarded methods return the delegate's own
 * results. A chain continued from a returned builder therefore talks to the delegate directly, and
 * so does any builder made by createBuilder or createSqlBuilder; their registerColumn calls are
 * not recorded.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;

import java.util.Collection;
import java.util.Map;

public class RdmRegisterColumnsSqlSelectBuilder implements IRdmStatements.IRdmSqlSelectBuilder, IRdmSqlSelectBuilderInternals {

    private final IRdmStatements.IRdmSqlSelectBuilder delegate;
    /**
     * The same object as delegate, seen through the internals interface; the cast in the
     * constructor throws ClassCastException if the delegate does not implement it.
     */
    private final IRdmSqlSelectBuilderInternals delegateInternals;
    /**
     * Caller-owned collection that receives registered columns; when it is null, registration is
     * only forwarded. A column registered twice is added twice, subject to the collection's own
     * rules.
     */
    private final Collection<IRdmTableNaturalColumn> registeredColumns;

    /**
     * Keeps the caller's collection rather than a copy, so each addition is visible to the caller
     * as soon as the column is registered.
     */
    public RdmRegisterColumnsSqlSelectBuilder(IRdmStatements.IRdmSqlSelectBuilder delegate, Collection<IRdmTableNaturalColumn> registeredColumns) {
        this.delegate = delegate;
        this.delegateInternals = (IRdmSqlSelectBuilderInternals) delegate;
        this.registeredColumns = registeredColumns;
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(String s) {
        return delegate.append(s);
    }

    @Override
    public IRdmSqlBuilder append(CaseCapableString s) {
        return delegate.append(s);
    }

    @Override
    public IRdmSqlBuilder appendExpression(String s, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames) {
        return delegate.appendExpression(s, columns, booleanExpression, checkFunctionNames);
    }

    @Override
    public IRdmSqlBuilder appendCommaSeparated(Collection<IRdmSqlBuilder> s) {
        return delegate.appendCommaSeparated(s);
    }

    @Override
    public IRdmSqlBuilder at(String s) {
        return delegate.at(s);
    }

    @Override
    public IRdmSqlBuilder append(String s, IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider variablesProvider) {
        return delegate.append(s, variablesProvider);
    }

    @Override
    public String getText() {
        return delegate.getText();
    }

    @Override
    public IRdmSqlBuilder append(char c) {
        return delegate.append(c);
    }

    @Override
    public IRdmSqlBuilder append(IRdmTableNaturalColumn c) {
        return delegate.append(c);
    }

    @Override
    public IRdmSqlBuilder append(int i) {
        return delegate.append(i);
    }

    @Override
    public <T> IRdmSqlBuilder append(T o, GwtIterableUtils.IRdmItemAppender<T, IRdmSqlBuilder> b) {
        return delegate.append(o, b);
    }

    @Override
    public IRdmSqlBuilder append(IRdmSqlBuilder o) {
        return delegate.append(o);
    }

    @Override
    public IRdmSqlBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable o) {
        return delegate.append(o);
    }

    @Override
    public IRdmSqlBuilder append(RdmPhysicalTable o) {
        return delegate.append(o);
    }

    @Override
    public IRdmSqlBuilder append(RdmIdsAuxiliaryTablesPool.IRdmTableHandle o) {
        return delegate.append(o);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // The builder and its parameters are forwarded as they are; this wrapper does not look at
        // the parameters.
        return delegate.append(b, parameters);
    }

    @Override
    public IRdmSqlBuilder createBuilder(IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider) {
        return delegate.createBuilder(variablesProvider);
    }

    @Override
    public IRdmSqlBuilder createBuilder() {
        return delegate.createBuilder();
    }

    @Override
    public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn c) {
        if (registeredColumns != null) {
            // The column recorded is the one passed in, while the value returned is whatever the
            // delegate's registerColumn gives back, which need not be the same object.
            registeredColumns.add(c);
        }
        return delegate.registerColumn(c);
    }

    @Override
    public IRdmTableNaturalColumn registerOrderColumn(IRdmTableNaturalColumn c) {
        // Order columns are forwarded without being recorded.
        return delegate.registerOrderColumn(c);
    }

    @Override
    public void registerParameter(RdmColumnType type, Object value) {
        // Parameters go straight to the delegate; only columns are recorded.
        delegate.registerParameter(type, value);
    }

    @Override
    public IRdmTableNaturalColumn[] generateNonExistingColumns(Object... prefixes) {
        // Generated columns are recorded only if the caller later passes them to registerColumn,
        // as the upsert statement does for its renamed source columns.
        return delegate.generateNonExistingColumns(prefixes);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider variablesProvider) {
        return delegate.createSqlBuilder(variablesProvider);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlBuilder(boolean registerColumns) {
        return delegate.createSqlBuilder(registerColumns);
    }

    @Override
    public IRdmTableNaturalColumn getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames name) {
        return delegate.getGeneratedColumn(name);
    }

    @Override
    public Collection<IRdmSelect.RdmSelectParameter> getParameters() {
        return delegate.getParameters();
    }

    @Override
    public IRdmTableNaturalColumn[] getColumns() {
        // Answers come from the delegate through its internals view, so they reflect the
        // delegate's own bookkeeping, not registeredColumns.
        return delegateInternals.getColumns();
    }

    @Override
    public IRdmTableNaturalColumn[] getOrderColumns() {
        return delegateInternals.getOrderColumns();
    }

    @Override
    public Map<IRdmSelect.RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns() {
        return delegateInternals.getGeneratedColumns();
    }

    @Override
    public Collection<IRdmTableNaturalColumn> getExistingColumns() {
        // Forwarded through the builder interface, unlike the three getters above.
        return delegate.getExistingColumns();
    }

    @Override
    public String getText(boolean included) {
        return delegate.getText(included);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder append(IRdmStatements.IRdmSqlSelectBuilder o) {
        // Appending another select builder is forwarded as well; columns registered on that
        // builder were not seen by this wrapper.
        return delegate.append(o);
    }
}
