/*
 * Collects SQL as an ordered list of typed fragments and renders them only when text is requested.
 * The fragments are literal text, nested builders, physical tables, natural columns,
 * StringTemplate snippets bound to a variables provider, and expressions over columns. Rendering
 * walks the fragments in append order and asks the statements provider to turn tables and columns
 * into SQL names and to compile expressions. At the top level, getText first gathers every column
 * referenced anywhere in the fragment tree and passes them to the statements provider's
 * updateGeneratedColumns. Nested builders are rendered with included set, so that column pass runs
 * once, for the outermost builder only.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xrdm.dblayer.util.RdmSTUtil;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.stringtemplate.v4.ST;

/**
 * SQL builder implementation.
 */
public class RdmDefaultSqlBuilder implements IRdmSqlBuilder {

    /**
     * Default provider bound by at(), passed on to child builders from createBuilder(), and
     * scanned for column values by getExistingColumns even when no at() fragment uses it.
     */
    protected final IRdmSqlTemplateVariablesProvider variablesProvider;
    protected final IRdmStatements statementsProvider;

    /**
     * With no default provider, at() creates fragments whose provider is null, and compile then
     * emits their text verbatim with no template rendering.
     */
    RdmDefaultSqlBuilder(final IRdmStatements statementsProvider) {
        this(null, statementsProvider);
    }

    RdmDefaultSqlBuilder(final IRdmSqlTemplateVariablesProvider variablesProvider, final IRdmStatements statementsProvider) {
        this.statementsProvider = statementsProvider;
        this.variablesProvider = variablesProvider;
    }

    /**
     * Holds fragments in append order; nothing is resolved until getText, so later changes to an
     * appended nested builder still show up in this builder's output.
     */
    private final Collection<ISqlElement> sqlElements = new ArrayList<>();

    /**
     * A null string yields a fragment with every field null, which compile renders as nothing.
     */
    @Override
    public IRdmSqlBuilder append(final String s) {
        sqlElements.add(SqlElement.s(s));
        return this;
    }

    @Override
    public IRdmSqlBuilder append(final CaseCapableString s) {
        return append(s == null ? null : s.toString());
    }

    @Override
    public String getText(final boolean included) {
        final StringBuilder b = new StringBuilder();

        if (!included) {
            // The columns come from the whole tree, including nested builders and every variables
            // provider, so the provider sees all of them before expressions or columns are turned
            // into SQL.
            final Collection<IRdmTableNaturalColumn> existingColumns = getExistingColumns();
            statementsProvider.updateGeneratedColumns(existingColumns.toArray(new IRdmTableNaturalColumn[0]));
        }

        for(final ISqlElement e : sqlElements) {
            // Always passes top=false, so each nested builder fragment calls getText(true) and
            // skips the column update this call has already done.
            e.compile(b, statementsProvider, false);
        }

        return b.toString();
    }

    @Override
    public String getText() {
        return getText(false);
    }

    @Override
    public IRdmSqlBuilder append(final int i) {
        sqlElements.add(SqlElement.s(Integer.toString(i)));
        return this;
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public IRdmSqlBuilder append(final IRdmSqlBuilder sb) {
        sqlElements.add(SqlElement.b(sb));
        return this;
    }

    @Override
    public IRdmSqlBuilder append(final char c) {
        sqlElements.add(SqlElement.s(Character.toString(c)));
        return this;
    }

    @Override
    public IRdmSqlBuilder createBuilder() {
        return new RdmDefaultSqlBuilder(variablesProvider, statementsProvider);
    }

    @Override
    public IRdmSqlBuilder append(final RdmPhysicalTable table) {
        return append(table.getPhysicalTable());
    }

    @Override
    public IRdmSqlBuilder append(final IRdmPersistenceLayer.IRdmPhysicalTable table) {
        sqlElements.add(SqlElement.t(table));
        return this;
    }

    @Override
    public IRdmSqlBuilder at(final String s) {
        return append(s, variablesProvider);
    }

    @Override
    public IRdmSqlBuilder append(final String s, final IRdmSqlTemplateVariablesProvider variablesProvider) {
        sqlElements.add(SqlElement.v(s, variablesProvider));
        return this;
    }

    @Override
    public IRdmSqlBuilder append(final RdmIdsAuxiliaryTablesPool.IRdmTableHandle o) {
        append(o.getPhysicalTable());
        return this;
    }

    @Override
    public IRdmSqlBuilder appendCommaSeparated(final Collection<IRdmSqlBuilder> coll) {
        boolean first = true;
        for(final IRdmSqlBuilder b : coll) {
            if (first) {
                first = false;
            } else {
                append(",");
            }
            append(b);
        }
        return this;
    }

    @Override
    public IRdmSqlBuilder append(final IRdmTableNaturalColumn c) {
        sqlElements.add(SqlElement.c(c));
        return this;
    }

    @Override
    public <T> IRdmSqlBuilder append(final T o, final GwtIterableUtils.IRdmItemAppender<T, IRdmSqlBuilder> appender) {
        appender.append(this, o);
        return this;
    }

    @Override
    public IRdmSqlBuilder appendExpression(final String expr, final IRdmTableNaturalColumn[] columns, final boolean booleanExpression, final boolean checkFunctionNames) {
        sqlElements.add(SqlElement.e(expr, columns, booleanExpression, checkFunctionNames));
        return this;
    }

    /**
     * Each fragment can render itself and expose its column, nested builder or variables provider
     * to getExistingColumns through the visitor callbacks.
     */
    private interface ISqlElement {

        /**
         * top is false for every call shown, so nested builders always render with included=true.
         */
        void compile(StringBuilder b, IRdmStatements statementsProvider, boolean top);

        void visitColumn(IGetColumn visitor);

        void visitBuilder(IGetSqlBuilder visitor);

        void visitVariablesProvider(IGetVariablesProvider visitor);
    }

    private interface IGetVariablesProvider {

        void get(IRdmSqlTemplateVariablesProvider v);
    }

    private interface IGetColumn {

        void get(IRdmTableNaturalColumn c);
    }

    private interface IGetSqlBuilder {

        void get(IRdmSqlBuilder b);
    }

    private static class SqlElement implements ISqlElement {

        private final String s;
        private final IRdmSqlBuilder sb;
        private final IRdmPersistenceLayer.IRdmPhysicalTable t;
        private final IRdmSqlTemplateVariablesProvider variablesProvider;
        private final IRdmTableNaturalColumn[] columns;
        private final IRdmTableNaturalColumn c;
        private final boolean booleanExpression;
        private final boolean checkFunctionNames;

        @Override
        public String toString() {
            if (s != null) {
                return "Literal:\'" + s + "\'.";
            } else if (t != null) {
                return "Table \'" + t.getName() + "\'.";
            } else if (sb != null) {
                return "Sql builder.";
            } else if (c != null) {
                return "Column '" + c + "'.";
            }

            return super.toString();
        }

        /**
         * Every constructor fills the fields of one fragment kind and sets the rest to null or
         * false; compile picks the kind from the first non-null field in the order s, sb, t, c.
         */
        SqlElement(final String s) {
            this.s = s;
            this.sb = null;
            this.t = null;
            this.variablesProvider = null;
            this.columns = null;
            this.c = null;
            this.booleanExpression = false;
            this.checkFunctionNames = false;
        }

        public static SqlElement c(final IRdmTableNaturalColumn c) {
            return new SqlElement(c);
        }

        public static SqlElement e(final String expr, final IRdmTableNaturalColumn[] columns, final boolean booleanExpression, final boolean checkFunctionNames) {
            return new SqlElement(expr, columns, booleanExpression, checkFunctionNames);
        }

        public static SqlElement v(final String s, final IRdmSqlTemplateVariablesProvider variablesProvider) {
            return new SqlElement(s, variablesProvider);
        }

        public static SqlElement t(final IRdmPersistenceLayer.IRdmPhysicalTable table) {
            return new SqlElement(table);
        }

        SqlElement(final IRdmSqlBuilder sb) {
            this.sb = sb;
            this.s = null;
            this.t = null;
            this.variablesProvider = null;
            this.columns = null;
            this.c = null;
            this.booleanExpression = false;
            this.checkFunctionNames = false;
        }

        SqlElement(final IRdmPersistenceLayer.IRdmPhysicalTable t) {
            this.t = t;
            this.sb = null;
            this.s = null;
            this.variablesProvider = null;
            this.columns = null;
            this.c = null;
            this.booleanExpression = false;
            this.checkFunctionNames = false;
        }

        SqlElement(final String s, final IRdmSqlTemplateVariablesProvider variablesProvider) {
            this.s = s;
            this.variablesProvider = variablesProvider;
            this.sb = null;
            this.t = null;
            this.columns = null;
            this.c = null;
            this.booleanExpression = false;
            this.checkFunctionNames = false;
        }

        /**
         * The expression shares field s with literals and templates; compile tells them apart by
         * checking variablesProvider first and then columns.
         */
        SqlElement(final String expr, final IRdmTableNaturalColumn[] columns, final boolean booleanExpression, final boolean checkFunctionNames) {
            this.s = expr;
            this.columns = columns;
            this.booleanExpression = booleanExpression;
            this.variablesProvider = null;
            this.sb = null;
            this.t = null;
            this.c = null;
            this.checkFunctionNames = checkFunctionNames;
        }

        SqlElement(final IRdmTableNaturalColumn c) {
            this.c = c;
            this.s = null;
            this.columns = null;
            this.variablesProvider = null;
            this.sb = null;
            this.t = null;
            this.booleanExpression = false;
            this.checkFunctionNames = false;
        }

        public static SqlElement b(final IRdmSqlBuilder sb) {
            return new SqlElement(sb);
        }

        public static SqlElement s(final String s) {
            return new SqlElement(s);
        }

        @Override
        public void compile(final StringBuilder b, final IRdmStatements statementsProvider, final boolean top) {
            if (s != null) {
                if (variablesProvider != null) {
                    appendTemplate(b, statementsProvider);
                } else if (columns != null) {
                    appendExpression(b, statementsProvider);
                } else {
                    b.append(s);
                }
            } else if (sb != null) {
                // Renders the nested builder fresh on every call, using its own elements and
                // statementsProvider.
                b.append(sb.getText(!top));
            } else if (t != null) {
                b.append(statementsProvider.adaptTable(t).getSqlName());
            } else if (c != null) {
                b.append(statementsProvider.adaptColumn(c).getSqlName());
            }
        }

        /**
         * Builds a StringTemplate from the text and binds every variable the provider names, then
         * renders it; variables with null values stay unbound, so the template sees them as
         * missing.
         */
        private void appendTemplate(final StringBuilder b, final IRdmStatements statementsProvider) {
            final ST t = RdmSTUtil.createST(s);
            for (final String vn : variablesProvider.variableNames()) {
                final Object value = variablesProvider.getValue(vn);
                // Named items are tested first, so a value that is both a named item and a table
                // handle uses its own SQL name rather than the adapted table name.
                if (value instanceof IRdmSqlBuilderNamedItem) {
                    t.add(vn, ((IRdmSqlBuilderNamedItem)value).getSqlName());
                } else if (value instanceof RdmIdsAuxiliaryTablesPool.IRdmTableHandle) {
                    t.add(vn, statementsProvider.adaptTable(((RdmIdsAuxiliaryTablesPool.IRdmTableHandle)value).getPhysicalTable()).getSqlName());
                } else if (value instanceof RdmPhysicalTable) {
                    t.add(vn, statementsProvider.adaptTable(((RdmPhysicalTable)value).getPhysicalTable()).getSqlName());
                } else if (value != null && value.getClass().isArray()) {
                    final Collection<String> strColl = new ArrayList<>();
                    for (int i = 0; i < Array.getLength(value); ++i) {
                        final Object o = Array.get(value, i);
                        if (o instanceof IRdmSqlBuilderNamedItem) {
                            strColl.add(((IRdmSqlBuilderNamedItem)o).getSqlName());
                        } else {
                            strColl.add(o == null ? "" : o.toString());
                        }
                    }
                    t.add(vn, strColl);
                } else if (value instanceof Collection) {
                    final Collection<String> strColl = new ArrayList<>();
                    for(final Object o : (Collection<?>)value) {
                        if (o instanceof IRdmSqlBuilderNamedItem) {
                            strColl.add(((IRdmSqlBuilderNamedItem)o).getSqlName());
                        } else {
                            strColl.add(o == null ? "" : o.toString());
                        }
                    }
                    t.add(vn, strColl);
                } else {
                    // A null value is never added, whereas a null inside an array or collection
                    // becomes an empty string.
                    if (value != null) {
                        t.add(vn, value.toString());
                    }
                }
            }
            b.append(t.render());
        }

        private void appendExpression(final StringBuilder b, final IRdmStatements statementsProvider) {
            b.append(statementsProvider.compile(s, columns, booleanExpression, checkFunctionNames));
        }

        /**
         * Each visitor fires only when its field is set, so one fragment triggers at most one of
         * the three callbacks.
         */
        @Override
        public void visitColumn(final IGetColumn visitor) {
            if (c != null) {
                visitor.get(c);
            }
        }

        @Override
        public void visitBuilder(final IGetSqlBuilder visitor) {
            if (sb != null) {
                visitor.get(sb);
            }
        }

        @Override
        public void visitVariablesProvider(final IGetVariablesProvider visitor) {
            if (variablesProvider != null) {
                visitor.get(variablesProvider);
            }
        }
    }

    protected IRdmSqlBuilderNamedItem adaptColumn(final IRdmTableNaturalColumn c) {
        return statementsProvider.adaptColumn(c);
    }

    protected IRdmSqlBuilderNamedItem adaptTable(final IRdmPersistenceLayer.IRdmPhysicalTable c) {
        return statementsProvider.adaptTable(c);
    }


    @Override
    public IRdmSqlBuilder createBuilder(final RdmSqlCombinedTemplateVariablesProvider variablesProvider) {
        return statementsProvider.createSqlBuilder(variablesProvider);
    }

    /**
     * Only values that are themselves IRdmTableNaturalColumn instances are collected; columns
     * inside arrays or collections held by the provider are not.
     */
    private static void getColumnsFromVariablesProvider(final IRdmSqlTemplateVariablesProvider variablesProvider, Collection<ColumnIgnoringEqualsWrapper> existingColumnsWrapped) {
        if (variablesProvider != null) {
            variablesProvider.variableNames().forEach(vn -> {
                final Object value = variablesProvider.getValue(vn);
                if (value instanceof IRdmTableNaturalColumn) {
                    existingColumnsWrapped.add(new ColumnIgnoringEqualsWrapper((IRdmTableNaturalColumn)value));
                }
            });
        }
    }

    @Override
    public Collection<IRdmTableNaturalColumn> getExistingColumns() {
        // The identity wrapper in a HashSet keeps a column reached along several paths only once,
        // even if another column object compares equal to it.
        final Collection<ColumnIgnoringEqualsWrapper> existingColumnsWrapped = new HashSet<>();
        sqlElements.forEach(el -> {
            el.visitColumn(c -> existingColumnsWrapped.add(new ColumnIgnoringEqualsWrapper(c)));
            el.visitBuilder(sb -> sb.getExistingColumns().forEach(c -> existingColumnsWrapped.add(new ColumnIgnoringEqualsWrapper(c))));
            el.visitVariablesProvider(vp -> getColumnsFromVariablesProvider(vp, existingColumnsWrapped));
        });
        getColumnsFromVariablesProvider(variablesProvider, existingColumnsWrapped);
        final Collection<IRdmTableNaturalColumn>  existingColumns = new ArrayList<>();
        // The order follows HashSet iteration, not append order, so callers must not rely on it.
        existingColumnsWrapped.forEach(cw -> existingColumns.add(cw.c));
        return existingColumns;
    }

    /**
     * Wraps a column so that set membership uses column identity instead of the column's own equals.
     */
    private static class ColumnIgnoringEqualsWrapper {
        private final IRdmTableNaturalColumn c;
        ColumnIgnoringEqualsWrapper(final IRdmTableNaturalColumn c) {this.c = c;}

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof ColumnIgnoringEqualsWrapper && c == ((ColumnIgnoringEqualsWrapper) obj).c;
        }

        @Override
        public int hashCode() {
            return c.hashCode();
        }
    }
}
