/*
 * Declares a SQL text builder that accepts plain text, characters, numbers, columns, tables, table
 * handles and other builders, plus expressions and templates filled from variable providers. A
 * variable provider maps names to values. RdmSqlCombinedTemplateVariablesProvider merges several
 * providers, or single values, into one flat name space using prefixes. createBuilder produces a
 * further builder, optionally bound to such a combined provider.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.RdmIdsAuxiliaryTablesPool.IRdmTableHandle;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.xstandalone.commons.gwt.util.IGwtStringBuilder;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface IRdmSqlBuilder extends IGwtStringBuilder {

    public static interface IRdmSqlBuilderNamedItem {
        String getSqlName();

        void setSqlName(String name);
    }

    public static interface IRdmSqlTemplateVariablesProvider {

        public Collection<String> variableNames();

        public Object getValue(String variable);
    }

    /**
     * Flattens several sources into one HashMap from variable name to value. If two registrations
     * produce the same key, the later one overwrites the earlier.
     */
    public static class RdmSqlCombinedTemplateVariablesProvider implements IRdmSqlTemplateVariablesProvider {

        private Map<String, Object> vn2vs = new HashMap<>();

        /**
         * Arguments alternate prefix and value, and the loop's extra ++i consumes the value. An
         * odd count throws ArrayIndexOutOfBoundsException, and a non-String in a prefix slot
         * throws ClassCastException.
         */
        public RdmSqlCombinedTemplateVariablesProvider(Object... prefixAndProviders) {
            for (int i = 0; i < prefixAndProviders.length; i++) {
                String prefix = (String) prefixAndProviders[i];
                Object value = prefixAndProviders[++i];
                registerVariables(prefix, value);
            }
        }

        /**
         * A nested provider contributes each of its variables under prefix plus name, and its
         * values are read right now, not looked up later. For example, prefix "t." with a provider
         * holding a and b gives the keys "t.a" and "t.b", while prefix "n" with the value 5 gives
         * the single key "n".
         */
        private void registerVariables(String prefix, Object value) {
            if (value instanceof IRdmSqlTemplateVariablesProvider) {
                IRdmSqlTemplateVariablesProvider p = (IRdmSqlTemplateVariablesProvider) value;
                for (String vn : p.variableNames()) {
                    vn2vs.put(prefix + vn, p.getValue(vn));
                }
            } else {
                vn2vs.put(prefix, value);
            }
        }

        public void add(String prefix, Object o) {
            registerVariables(prefix, o);
        }

        @Override
        public Collection<String> variableNames() {
            // Returns the map's live key set, so variables added later through add also show up in
            // a collection obtained earlier.
            return vn2vs.keySet();
        }

        @Override
        public Object getValue(String variable) {
            return vn2vs.get(variable);
        }
    }

    /**
     * Writes the literal text null for a null Long and otherwise its decimal form, for example 17
     * becomes "17".
     */
    public static IRdmItemAppender<Long, IRdmSqlBuilder> LONG_APPENDER = new IRdmItemAppender<Long, IRdmSqlBuilder>() {

        @Override
        public void append(IRdmSqlBuilder b, Long i) {
            if (i == null) {
                b.append("null");
            } else {
                b.append(i.toString());
            }
        }
    };

    public IRdmSqlBuilder append(String text);

    public IRdmSqlBuilder append(CaseCapableString text);

    public IRdmSqlBuilder appendExpression(String expr, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames);

    public IRdmSqlBuilder appendCommaSeparated(final Collection<IRdmSqlBuilder> builders);

    public IRdmSqlBuilder at(String template);

    public IRdmSqlBuilder append(String text, IRdmSqlTemplateVariablesProvider variables);

    public String getText(boolean included);

    public String getText();

    public IRdmSqlBuilder append(char c);

    public IRdmSqlBuilder append(IRdmTableNaturalColumn tcol);

    public IRdmSqlBuilder append(int i);

    public <T> IRdmSqlBuilder append(T item, final IRdmItemAppender<T, IRdmSqlBuilder> appender);

    public String toString();

    public IRdmSqlBuilder append(final IRdmSqlBuilder columnExpr);

    public IRdmSqlBuilder append(final IRdmPhysicalTable table);

    public IRdmSqlBuilder append(final RdmPhysicalTable table);

    public IRdmSqlBuilder append(IRdmTableHandle tableHandle);

    public IRdmSqlBuilder createBuilder(RdmSqlCombinedTemplateVariablesProvider templateProvider);

    public IRdmSqlBuilder createBuilder();

    Collection<IRdmTableNaturalColumn> getExistingColumns();
}
