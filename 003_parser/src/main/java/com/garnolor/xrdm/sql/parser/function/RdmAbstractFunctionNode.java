package com.garnolor.xrdm.sql.parser.function;

import com.garnolor.xrdm.sql.parser.IRdmParseErrorReporter;
import com.garnolor.xrdm.sql.parser.IRdmParserValueParser;
import com.garnolor.xrdm.sql.parser.IRdmSqlNode;
import com.garnolor.xrdm.sql.parser.RdmAbstractSqlNode;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmParserValue;
import com.garnolor.xrdm.sql.parser.RdmSqlInput;
import com.garnolor.xrdm.sql.parser.compile.CompilerMessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract database specific (usually) function SQL parser node.
 */
public abstract class RdmAbstractFunctionNode extends RdmAbstractSqlNode {

    /**
     * The name.
     */
    protected final String name;

    /**
     * The first child.
     */
    protected boolean firstChild = true;

    /**
     * The Constant functions.
     */
    protected static final Map<String, IFunctionDeclaration> functions = new HashMap<>();

    /**
     * The Interface IFunctionDeclaration.
     */
    protected interface IFunctionDeclaration {

        /**
         * To string.
         * 
         * @param b the b
         * @param children the children
         * 
         */
        void toString(StringBuilder b, List<IRdmSqlNode> children);

        /**
         * Report error.
         * 
         * @param reporter the reporter
         * @param tree the tree
         * 
         */
        void reportError(IRdmParseErrorReporter reporter, Tree tree);

        /**
         * Analyze.
         * 
         * @param reporter the reporter
         * @param input the input
         * @param values the values
         * @param parent the parent
         * @param parser the parser
         * @param children the children
         * 
         */
        void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
                IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children);

        /**
         * Gets the return type.
         * 
         * @return the return type
         * 
         */
        RdmExprType getReturnType();

        /**
         * Gets the types.
         * 
         * @return the types
         * 
         */
        RdmExprType[] getTypes();
    }

    /**
     * RDM function.
     */
    protected abstract static class AbstractFunction implements IFunctionDeclaration {

        /**
         * The name.
         */
        private final String name;

        /**
         * The return type.
         */
        private final RdmExprType returnType;

        /**
         * The types.
         */
        private final RdmExprType[] types;

        /**
         * Instantiates a new abstract function.
         * 
         * @param returnType the return type
         * @param name the name
         * @param types the types
         */
        protected AbstractFunction(RdmExprType returnType, String name, RdmExprType... types) {
            // The types array is stored as given and getTypes returns that same array, so callers
            // must not modify it.
            this.returnType = returnType;
            this.types = types;
            this.name = name;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#getReturnType()
         */
        @Override
        public RdmExprType getReturnType() {
            return returnType;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#getTypes()
         */
        @Override
        public RdmExprType[] getTypes() {
            return types;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#reportError(com.garnolor
         * .xrdm.sql.parser.IRdmParseErrorReporter, org.antlr.runtime.tree.Tree)
         */
        @Override
        public void reportError(IRdmParseErrorReporter reporter, Tree tree) {
            // The message lists the whole declared signature from typeToString, and its position
            // comes from the function's tree token.
            reporter
                    .reportError(CompilerMessageHelper.createParseError(
                            "Function: '" + name + "' has signature: " + typeToString(), tree));
        }

        /**
         * Type to string.
         * 
         * @return the string
         */
        protected String typeToString() {
            // The format is the return type, a space, the name, then the parameter types in
            // parentheses, separated by commas with no spaces.
            StringBuilder b = new StringBuilder();
            b.append(getReturnType()).append(' ').append(name).append('(');
            boolean first = true;
            for (RdmExprType t : getTypes()) {
                if (first) {
                    first = false;
                } else {
                    b.append(',');
                }
                b.append(t);
            }
            b.append(')');
            return b.toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#toString(java.lang.StringBuilder
         * , java.util.List)
         */
        @Override
        public void toString(StringBuilder b, List<IRdmSqlNode> children) {
            // This emits name(arg,arg) followed by a space, so the next SQL fragment is not joined
            // to the closing parenthesis.
            b.append(name).append("(");
            boolean first = true;
            for (IRdmSqlNode node : children) {
                if (first) {
                    first = false;
                } else {
                    b.append(",");
                }
                node.toString(b);
            }
            b.append(") ");
        }
    }

    /**
     * RDM function declaration.
     */
    protected static class FunctionDeclaration extends AbstractFunction {

        /**
         * Constructor.
         * 
         * @param returnType the return type
         * @param name the name
         * @param types the types
         */
        public FunctionDeclaration(RdmExprType returnType, String name, RdmExprType... types) {
            super(returnType, name, types);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#analyze(com.garnolor.
         * xrdm.sql.parser.IRdmParseErrorReporter, com.garnolor.xrdm.sql.parser.RdmSqlInput, java.util.List,
         * com.garnolor.xrdm.sql.parser.IRdmSqlNode, com.garnolor.xrdm.sql.parser.IRdmParserValueParser,
         * java.util.List)
         */
        @Override
        public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
                IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children) {
            // Each argument is analyzed with the parent that analyze receives;
            // RdmAbstractFunctionNode passes the function node itself.
            for (IRdmSqlNode child : children) {
                child.analyze(reporter, input, values, parent, parser);
            }
        }
    }

    /**
     * A predefined function using SQL preprocessing.
     */
    protected static class FunctionAsVariable extends AbstractFunction {

        /**
         * The variable name.
         */
        private final String variableName;

        /**
         * Instantiates a new function as variable.
         * 
         * @param exprType the expr type
         * @param variableName the variable name
         * @param functionName the function name
         */
        protected FunctionAsVariable(RdmExprType exprType, String variableName, String functionName) {
            // No parameter types are declared, so the arity check in getTypes expects zero
            // arguments.
            super(exprType, functionName);
            this.variableName = variableName;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#toString(java.lang.StringBuilder
         * , java.util.List)
         */
        @Override
        public void toString(StringBuilder b, List<IRdmSqlNode> children) {
            // Arguments are ignored, and only the variable name is emitted, with no parentheses.
            b.append(variableName);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garnolor.xrdm.sql.parser.function.RdmAbstractFunctionNode.IFunctionDeclaration#analyze(com.garnolor.
         * xrdm.sql.parser.IRdmParseErrorReporter, com.garnolor.xrdm.sql.parser.RdmSqlInput, java.util.List,
         * com.garnolor.xrdm.sql.parser.IRdmSqlNode, com.garnolor.xrdm.sql.parser.IRdmParserValueParser,
         * java.util.List)
         */
        @Override
        public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
                IRdmSqlNode parent, IRdmParserValueParser parser, List<IRdmSqlNode> children) {
            for (IRdmSqlNode child : children) {
                child.analyze(reporter, input, values, parent, parser);
            }

        }

    }

    /** The tree. */
    protected final Tree tree;

    static {
        // The map is static and shared, and subclass static blocks add to it keyed by name only. A
        // later registration for the same name replaces an earlier one, so which now or substring
        // applies depends on which node classes have been initialized and in what order.
        functions.put(IRdmFunctionNames.UPPER, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.UPPER,
                RdmExprType.STRING));
        functions.put(IRdmFunctionNames.LOWER, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.LOWER,
                RdmExprType.STRING));
        functions.put(IRdmFunctionNames.LENGTH, new FunctionDeclaration(RdmExprType.INTEGER, IRdmFunctionNames.LENGTH,
                RdmExprType.STRING));
        functions.put(IRdmFunctionNames.CONCAT, new FunctionDeclaration(RdmExprType.STRING, IRdmFunctionNames.CONCAT,
                RdmExprType.STRING, RdmExprType.STRING));
    }

    /**
     * Constructor.
     * 
     * @param name the name
     * @param tree the tree
     */
    protected RdmAbstractFunctionNode(String name, Tree tree) {
        this.name = name;
        this.tree = tree;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnolor.xrdm.sql.parser.RdmAbstractSqlNode#toString(java.lang.StringBuilder)
     */
    @Override
    public void toString(StringBuilder b) {
        // An unregistered name makes f null, and this line then throws NullPointerException.
        IFunctionDeclaration f = functions.get(name);
        f.toString(b, children);
    }

    /**
     * Gets the types.
     * 
     * @return the types
     */
    @Override
    public List<RdmExprType> getTypes(RdmSqlInput input, IRdmParserValueParser parser, IRdmParseErrorReporter reporter) {
        List<RdmExprType> types = new ArrayList<>();
        IFunctionDeclaration f = functions.get(name);
        // The return type is added only for a known function, so an unknown name yields an empty
        // type list.
        if (f != null)
            types.add(f.getReturnType());
        // unknown functions are reported by analyzeInjected
        if (f == null) {
            return types;
        }

        // A wrong argument count reports one signature error. In the type loop, the first
        // mismatching argument reports once and stops the loop.
        if (children.size() != f.getTypes().length) {
            f.reportError(reporter, tree);
        } else {
            for (int i = 0; i < f.getTypes().length; i++) {
                RdmExprType et = f.getTypes()[i];
                IRdmSqlNode expr = children.get(i);
                // An argument matches when any of its possible types equals the declared type.
                // Calling getTypes on the argument may report its own errors too.
                if (!expr.getTypes(input, parser, reporter).contains(et)) {
                    f.reportError(reporter, tree);
                    return types;
                }
            }
        }
        return types;
    }

    /**
     * Analyze injected.
     * 
     * @param reporter the reporter
     * @param input the input
     */
    @Override
    protected void analyzeInjected(IRdmParseErrorReporter reporter, RdmSqlInput input) {
        // Unknown names are only reported here, and processing continues; analyze then skips the
        // declaration-specific checks.
        if (!functions.containsKey(name)) {
            reporter.reportError(CompilerMessageHelper.createParseError("Unknown function: '" + name + "'", tree));
        }
    }

    /**
     * Analyze.
     * 
     * @param reporter the reporter
     * @param input the input
     * @param values the values
     * @param parent the parent
     * @param parser the parser
     */
    @Override
    public void analyze(IRdmParseErrorReporter reporter, RdmSqlInput input, List<RdmParserValue> values,
            IRdmSqlNode parent, IRdmParserValueParser parser) {
        // Unknown names are reported before lookup. The declaration receives this node as parent,
        // not the parent passed in.
        analyzeInjected(reporter, input);
        IFunctionDeclaration functionDeclaration = functions.get(name);
        if (functionDeclaration != null) {
            functionDeclaration.analyze(reporter, input, values, this, parser, children);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnolor.xrdm.sql.parser.RdmAbstractSqlNode#addChild(com.garnolor.xrdm.sql.parser.IRdmSqlNode)
     */
    @Override
    public void addChild(IRdmSqlNode ch) {
        // The first child added to each node is discarded and never appears in children; only
        // later children count as arguments.
        if (firstChild) {
            firstChild = false;
        } else {
            super.addChild(ch);
        }
    }
}
