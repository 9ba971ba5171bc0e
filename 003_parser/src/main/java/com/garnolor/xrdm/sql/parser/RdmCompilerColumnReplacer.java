/*
 * Rewrites a user expression into SQL by parsing it and then rendering the tree again, putting
 * each known column's SQL name where the column was referenced. compile builds a node factory:
 * column nodes look up their SQL name through the column adapter, literals are emitted verbatim
 * and accept any type, and function names are checked against the target database only when
 * checkFunctionNames is set. Columns are registered on the parse input before parsing. A parse
 * error ends compilation with the error list, and otherwise the rendered text is returned.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.function.RdmBEFunctionNode;
import com.garnolor.xrdm.sql.parser.function.RdmBEFunctionNodeFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class RdmCompilerColumnReplacer<T> {

    private final IRdmCompilerColumnAdapter<T> columnAdapter;
    private final boolean supportsArgumentPlaceholders;
    private final boolean checkFunctionNames;

    public RdmCompilerColumnReplacer(boolean supportsArgumentPlaceholders, boolean checkFunctionNames, IRdmCompilerColumnAdapter<T> columnAdapter) {
        this.columnAdapter = columnAdapter;
        this.supportsArgumentPlaceholders = supportsArgumentPlaceholders;
        this.checkFunctionNames = checkFunctionNames;
    }


    /**
     * Columns are matched at render time against the columns array captured here, so the factory
     * is tied to this one call.
     */
    @SuppressWarnings("unchecked")
    public RdmCompilerColumnReplacerResult compile(String expression, T[] columns, boolean booleanExpression, RdmExprDatabaseType databaseType) {
        final RdmSqlCompiler compiler = new RdmSqlCompiler(new IRdmNodeFactory() {
            @Override
            public IRdmSqlNode createColumnNode(String name, IRdmSqlNode parent, IRdmParseErrorReporter reporter, final Tree tree) {
                return new RdmDefaultColumnNode(name, parent, reporter, tree) {
                    @Override
                    public void toString(StringBuilder b) {
                        for (T c : columns) {
                            // The first column whose adapter reports a matching name wins; later
                            // columns with the same name are ignored.
                            if (columnAdapter.hasName(c, name)) {
                                b.append(columnAdapter.getSqlName(c));
                                return;
                            }
                        }
                        // With no matching column, the default rendering is used, which emits the
                        // placeholder.
                        super.toString(b);
                    }
                };
            }

            @Override
            public IRdmSqlNode createFunctionNode(String name, Tree tree) {
                // Checked mode picks a database-specific function node by name; otherwise a local
                // node accepts any function name and any argument types.
                return checkFunctionNames ? RdmBEFunctionNodeFactory.getFunctionNode(databaseType, name, tree) : new RdmDefaultFunctionNodeWithoutCheck(name, tree);
            }

            @Override
            public IRdmSqlNode createLiteralNode(Tree tree, IRdmSqlNode parent, IRdmParseErrorReporter reporter) {
                return new RdmDefaultLiteralNode(tree, parent, reporter) {

                    @Override
                    public void toString(StringBuilder b) {
                        // The literal's source text is written back unchanged.
                        b.append(text);
                    }

                    @Override
                    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
                        // A literal is given every expression type, so it never causes a type
                        // mismatch when compared or combined.
                        return Arrays.asList(RdmExprType.values());
                    }
                };
            }
        });

        // A non-boolean expression is wrapped as "(expr) is null" so the text parses as a
        // condition; the wrapper is dropped again when rendering.
        final RdmSqlInput input = new RdmSqlInput(booleanExpression ? expression : "(" + expression + ") is null", supportsArgumentPlaceholders);
        for (final T c : columns) {
            final RdmExprType type = columnAdapter.getType(c);
            // A column whose adapter returns a null type is not added to the input.
            if (type != null) {
                input.addColumn(c, columnAdapter.getName(c), type);
            }
        }

        // Values are not converted: the text is kept as-is, tagged with the requested type.
        final IRdmParserValueParser valueParser = (text, type) -> new RdmParserValue(type, text);

        final RdmSqlCompiler.Result result = new RdmSqlCompiler.Result(input);
        final IRdmSqlNode mainNode = compiler.parse(result, valueParser);
        // On a parse error the result carries only the messages, with a null compiled expression
        // and a null hasChildren.
        if (result.isError()) {
            return new RdmCompilerColumnReplacerResult(expression, result.getMessages());
        }

        final StringBuilder bExpr = new StringBuilder();
        // A main node without children yields an empty error list but still no compiled
        // expression.
        if (mainNode.getFirstChild() == null) {
            return new RdmCompilerColumnReplacerResult(expression, Collections.emptyList());
        }
        (booleanExpression ? mainNode : mainNode.getFirstChild()).toString(bExpr);

        // For a non-boolean expression the first child of the main node is rendered, not the
        // wrapper; hasChildren records whether that first child has a child of its own.
        return new RdmCompilerColumnReplacerResult(expression, bExpr.toString(), (mainNode.getFirstChild().getFirstChild() != null));
    }

    /**
     * Holds either errors (failure) or compiled text (success); the field not used in each case
     * stays null, and a null hasChildren marks failure.
     */
    public static class RdmCompilerColumnReplacerResult {
        private final Collection<RdmSqlCompiler.RdmParserError> errors;
        private final String expression;
        private final String compiledExpression;
        private final Boolean hasChildren;

        public Collection<RdmSqlCompiler.RdmParserError> getErrors() {
            return errors;
        }

        public String getExpression() {
            return expression;
        }

        public String getCompiledExpression() {
            return compiledExpression;
        }

        /**
         * Failure form: compiledExpression and hasChildren are null.
         */
        public RdmCompilerColumnReplacerResult(String expression, Collection<RdmSqlCompiler.RdmParserError> errors) {
            this.expression = expression;
            this.errors = errors;
            this.compiledExpression = null;
            this.hasChildren = null;
        }

        /**
         * Success form: errors is null.
         */
        public RdmCompilerColumnReplacerResult(String expression, String compiledExpression, boolean hasChildren) {
            this.expression = expression;
            this.compiledExpression = compiledExpression;
            this.hasChildren = hasChildren;
            this.errors = null;
        }

        public Boolean isHasChildren() {
            return hasChildren;
        }
    }

    /**
     * Callback that appends one rendered node to a builder.
     */
    public interface IRdmCompilerNodeRenderer {
        void render(StringBuilder b);
    }

    /**
     * Callback that renders a function call from its name and argument renderers.
     */
    public interface IRdmCompilerFunctionRenderer {
        void render(StringBuilder b, String functionName, Collection<IRdmCompilerNodeRenderer> arguments);
    }

    /**
     * Connects the caller's column type to compile: getName and getType register a column for
     * parsing, hasName matches references during rendering, and getSqlName supplies the output
     * text.
     */
    public interface IRdmCompilerColumnAdapter<T> {
        boolean hasName(T column, String name);

        String getSqlName(T column);

        RdmExprType getType(T column);

        String getName(T column);
    }

    /**
     * Function node used when names are not checked: any name is accepted and rendered as written.
     */
    private class RdmDefaultFunctionNodeWithoutCheck extends RdmBEFunctionNode {

        public RdmDefaultFunctionNodeWithoutCheck(String name, Tree tree) {
            super(name, tree);
        }

        @Override
        public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
            // Every type is offered, so the call fits any surrounding type check.
            return Arrays.asList(RdmExprType.values());
        }

        @Override
        protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
        }

        /**
         * Only recurses into the arguments, with this node as their parent; the function itself is
         * not validated.
         */
        public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser) {
            for (IRdmSqlNode n : children) {
                n.analyze(reporter, input, values,this, parser);
            }
        }

        @Override
        public void toString(StringBuilder b) {
            // Renders as "name (a,b) ", e.g. name upper with one column child X gives "upper (X)
            // ".
            b.append(name);
            b.append(" (");
            boolean first = true;
            for (final IRdmSqlNode child : children) {
                if (first) {
                    first = false;
                } else {
                    b.append(",");
                }
                child.toString(b);
            }
            b.append(") ");
        }

    }
}
