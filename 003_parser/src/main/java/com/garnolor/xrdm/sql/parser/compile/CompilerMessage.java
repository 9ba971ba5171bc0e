package com.garnolor.xrdm.sql.parser.compile;

/**
 * Expression compiler message.
 */
public class CompilerMessage {

    private final String expression;
    private final CompileSeverity severity;
    private final String key;
    private final Object[] args;
    private final int start;
    private final int end;

    /**
     * Creates the message
     * 
     * @param severity
     * @param key
     * @param expression
     * @param start
     * @param end
     * @param args
     */
    public CompilerMessage(CompileSeverity severity, String key, String expression, int start, int end, Object... args) {
        this.severity = severity;
        this.key = key;
        // The stored args are not the caller's args: slot 0 holds the expression, slot 1 the
        // 1-based position text, and the caller's args follow.
        this.args = combineMessageArgs(args, expression, start, end);
        this.start = start;
        this.end = end;
        this.expression = expression;
    }

    /**
     * Gets the compile severity.
     * 
     * @return the compile severity
     */
    public CompileSeverity getCompilerSeverity() {
        return severity;
    }

    /**
     * Gets the key.
     * 
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the args.
     * 
     * @return the args
     */
    public Object[] getArgs() {
        return args;
    }

    /**
     * Gets the start.
     * 
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * Gets the end.
     * 
     * @return the end
     */
    public int getEnd() {
        return end;
    }

    /**
     * Returns original expression
     * 
     * @return expression
     */
    public String getExpression() {
        return expression;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The args always include the expression and position, so both are printed after the key.
        if (args.length > 0) {
            return key + " at " + start + ": " + CompilerMessage.toString(args);
        }
        return key + " at " + start;
    }

    /**
     * @param ary object to be converted, must be Object[] or its subtype
     * @return
     */
    private static String toString(Object ary) {
        if (ary == null) {
            return null;
        }
        // Only Object[] and its subtypes are accepted; any other non-null value is rejected here.
        if (!(ary instanceof Object[])) {
            throw new IllegalStateException("given object is not an array");
        }
        StringBuffer sb = new StringBuffer();
        printDfs(sb, ary);
        return sb.toString();
    }

    /**
     * Nested arrays are printed recursively in braces. A primitive array passes isArray but fails
     * the Object[] cast with ClassCastException.
     */
    private static void printDfs(StringBuffer sb, Object o) {
        if (o == null) {
            sb.append("<null>");
            return;
        }
        final Class<?> clazz = o.getClass();
        if (!clazz.isArray()) {
            sb.append(o.toString());
            return;
        }
        sb.append("{");
        Object[] arr = (Object[]) o;
        final int l = arr.length;
        for (int i = 0; i < l; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            printDfs(sb, arr[i]);
        }
        sb.append("}");
    }

    /**
     * @param args
     * @param input
     * @param begin
     * @param end
     */
    private static Object[] combineMessageArgs(Object[] args, String input, int begin, int end) {
        // Two leading slots are reserved. A null args array throws NullPointerException here; an
        // empty varargs call gives a two-element result.
        Object[] out = new Object[args.length + 2];
        out[0] = input;
        int from = begin + 1;
        // The end is exclusive. Spans of zero or one character print a single 1-based position,
        // e.g. begin 4, end 5 gives "5"; longer spans print the 1-based first and last
        // characters, e.g. begin 4, end 9 gives "5-9".
        if (end - begin <= 1) {
            out[1] = String.valueOf(from);
        } else {
            out[1] = from + "-" + end;
        }
        System.arraycopy(args, 0, out, 2, args.length);
        return out;
    }

}
