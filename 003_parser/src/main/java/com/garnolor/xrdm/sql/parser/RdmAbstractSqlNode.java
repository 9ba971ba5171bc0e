/*
 * Base for expression tree nodes: it holds an ordered child list, runs analysis top-down, and
 * offers shared static helpers for two-operand nodes. Type checks intersect the candidate types of
 * the first two children, after narrowing each side to the node's allowed types. When the
 * intersection is empty, an "Incompatible types." error goes to the reporter.
 */
package com.garnolor.xrdm.sql.parser;

import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public abstract class RdmAbstractSqlNode implements IRdmSqlNode {
    /**
     * Order is significant, because subclasses read operands by position (first child, second
     * child).
     */
    protected final List<IRdmSqlNode> children = new ArrayList<>();
    private final RdmExprType[] allowedTypes;

    protected RdmAbstractSqlNode(RdmExprType... allowedTypes) {
        // A null or empty varargs array is stored as null, which restrictTypes reads as "no
        // restriction".
        this.allowedTypes = allowedTypes != null && allowedTypes.length != 0 ? allowedTypes : null;
    }

    @Override
    public void addChild(IRdmSqlNode ch) {
        children.add(ch);
    }

    protected void appendSecondChild(StringBuilder b) {
        getSecondChild().toString(b);
    }

    protected void appendFirstChild(StringBuilder b) {
        getFirstChild().toString(b);
    }

    /**
     * Hook that runs before the children are analyzed; the default does nothing.
     */
    protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
    }

    /**
     * Pre-order walk: this node's own check runs first, then each child is analyzed with this node
     * passed as its parent.
     */
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input,
                        List<RdmParserValue> values, IRdmSqlNode parent, IRdmParserValueParser parser) {
        analyzeInjected(reporter, input);
        for (IRdmSqlNode n : children) {
            n.analyze(reporter, input, values, this, parser);
        }
    }

    public IRdmSqlNode getFirstChild() {
        // Returns null rather than throwing when there are no children; getSecondChild has no such
        // guard.
        return children.size() == 0 ? null : children.get(0);
    }

    protected IRdmSqlNode getSecondChild() {
        // Requires at least two children; with fewer, the list lookup throws
        // IndexOutOfBoundsException.
        return children.get(1);
    }

    /**
     * Succeeds on the first type the two restricted operand type sets share; if they share none,
     * it reports the error and returns false.
     */
    public static boolean checkTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter, RdmAbstractSqlNode node, Tree tree) {
        final IRdmSqlNode fn = node.getFirstChild();
        final IRdmSqlNode sn = node.getSecondChild();
        for (final RdmExprType fT : restrictTypes(fn.getTypes(input, parser, reporter), node)) {
            for (final RdmExprType sT : restrictTypes(sn.getTypes(input, parser, reporter), node)) {
                if (fT.equals(sT)) {
                    return true;
                }
            }
        }
        reporter.reportError(CompilerMessageHelper.createParseError("Incompatible types.", tree));
        return false;
    }

    /**
     * Collects every matching pair in the order of the first operand's types; e.g. a first side of
     * [MNREFERENCES, STRING] and a second side of [STRING] yields [STRING].
     */
    public static List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter, RdmAbstractSqlNode node, Tree tree) {
        final IRdmSqlNode fn = node.getFirstChild();
        final IRdmSqlNode sn = node.getSecondChild();
        final List<RdmExprType> types = new ArrayList<>();

        for (final RdmExprType fT : restrictTypes(fn.getTypes(input, parser, reporter), node)) {
            for (final RdmExprType sT : restrictTypes(sn.getTypes(input, parser, reporter), node)) {
                if (fT.equals(sT)) {
                    types.add(fT);
                }
            }
        }
        // An empty result is still returned after the error is reported, so callers see no types.
        if (types.isEmpty()) {
            reporter.reportError(CompilerMessageHelper.createParseError("Incompatible types.", tree));
        }
        return types;
    }

    /**
     * Output follows the order of allowedTypes, filtered to those present in types; e.g. allowed
     * [INTEGER, FLOAT] with types [STRING, FLOAT] gives [FLOAT].
     */
    public static Collection<RdmExprType> restrictTypes(Collection<RdmExprType> types, RdmAbstractSqlNode node) {
        final RdmExprType[] allowedTypes = node.allowedTypes;
        if (allowedTypes == null) {
            // No restriction: the caller's collection itself is returned, not a copy.
            return types;
        }
        final List<RdmExprType> cTypes = new ArrayList<>();
        for (final RdmExprType t : allowedTypes) {
            if (types.contains(t)) {
                cTypes.add(t);
            }
        }
        return cTypes;
    }

}
