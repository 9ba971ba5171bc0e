/*
 * Adapts RdmSqlCompiler to the generic IAtcExpressionCompiler interface. createSqlCompiler returns
 * a compiler whose createInput wraps source code in an RdmSqlInput, on which addColumn then
 * registers columns. compile turns the caller's value parser into the Rdm form, runs the compiler
 * and wraps its result. CompilerResult converts messages and values back into the Atc types on
 * each call. Inputs must come from the same adapter's createInput, because compile casts them to
 * CompilerInput.
 */
package com.garnolor.xrdm.sql.parser.impl;

import com.garnolor.xrdm.sql.parser.IRdmCompilerContext;
import com.garnolor.xrdm.sql.parser.IRdmParserValueParser;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmFENodeFactory;
import com.garnolor.xrdm.sql.parser.RdmParserValue;
import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;
import com.garnolor.xrdm.sql.parser.RdmSqlInput;
import com.garnolor.xstandalone.commons.gwt.expression.AtcExpressionColumn;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionCompiler;
import com.garnolor.xstandalone.commons.gwt.expression.IAtcExpressionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlCompilerFactory<CT, DT, VALUE> {

    /**
     * Context given to the RdmFENodeFactory of each compiler this factory creates.
     */
    private final IRdmCompilerContext ctx;

    public SqlCompilerFactory(IRdmCompilerContext ctx) {
        this.ctx = ctx;
    }

    public IAtcExpressionCompiler<DT, RdmExprType, CT, VALUE> createSqlCompiler() {
        return new IAtcExpressionCompiler<DT, RdmExprType, CT, VALUE>() {

            // One RdmSqlCompiler per adapter, reused by every compile call on it.
            private RdmSqlCompiler compiler = new RdmSqlCompiler(new RdmFENodeFactory(ctx));

            @Override
            public IAtcExpressionCompiler.IInput<DT, RdmExprType, CT, VALUE> createInput(String code) {
                return new CompilerInput(code);
            }

            @Override
            public IAtcExpressionCompiler.IResult<RdmExprType> compile(IAtcExpressionCompiler.IInput<DT, RdmExprType, CT, VALUE> input, IAtcExpressionCompiler.IAtcParserValueParser<RdmExprType> atcValueParser) {
                // Bridges the two value-parser interfaces: the Atc parser produces a typed value,
                // and its raw value is rewrapped with the requested type as an RdmParserValue.
                IRdmParserValueParser valueParser = (text, type) -> {
                    IAtcExpressionParser.AtcParserValue<RdmExprType> parse = atcValueParser.parse(text, type);
                    return new RdmParserValue(type, parse.getValue());
                };
                // The cast throws ClassCastException for any input not made by createInput.
                return new CompilerResult(compiler.compile(((CompilerInput) input).input, valueParser));
            }
        };
    }

    private static class CompilerResult implements IAtcExpressionCompiler.IResult<RdmExprType> {

        private final RdmSqlCompiler.Result rdmSqlResult;

        CompilerResult(RdmSqlCompiler.Result rdmSqlResult) {
            this.rdmSqlResult = rdmSqlResult;
        }
        @Override
        public Collection<IAtcExpressionParser.AtcParserError> getMessages() {
            // Builds a new list on each call, copying message text, start and length unchanged.
            Collection<IAtcExpressionParser.AtcParserError> errors = new ArrayList<>();
            for (RdmSqlCompiler.RdmParserError rdmParserError : rdmSqlResult.getMessages()) {
                errors.add(new IAtcExpressionParser.AtcParserError(rdmParserError.getError(), rdmParserError.getStart(), rdmParserError.getLength()));
            }
            return errors;
        }

        @Override
        public String getNativeSql() {
            return rdmSqlResult.getNativeSql();
        }

        @Override
        public List<IAtcExpressionParser.AtcParserValue<RdmExprType>> getValues() {
            // Builds a fresh list on each call, copying type and value as they are and keeping the
            // compiler's order.
            List<IAtcExpressionParser.AtcParserValue<RdmExprType>> atcValues = new ArrayList<>();
            for (RdmParserValue rdmParserValue : rdmSqlResult.getValues()) {
                atcValues.add(new IAtcExpressionParser.AtcParserValue<>(rdmParserValue.getType(), rdmParserValue.getValue()));
            }
            return atcValues;
        }
    }

    /**
     * Non-static so that it can use the outer class's type parameters DT, CT and VALUE.
     */
    private class CompilerInput implements IAtcExpressionCompiler.IInput<DT, RdmExprType, CT, VALUE> {

        private final RdmSqlInput input;

        CompilerInput(String code) {
            input = new RdmSqlInput(code);
        }

        @Override
        public void addColumn(AtcExpressionColumn<DT, CT, VALUE> c, String label, RdmExprType type) {
            // Columns reach the compiler only through this RdmSqlInput, so add them before calling
            // compile.
            input.addColumn(c, label, type);
        }

    }
}
