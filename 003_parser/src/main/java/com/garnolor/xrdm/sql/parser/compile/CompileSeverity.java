package com.garnolor.xrdm.sql.parser.compile;

/**
 * Severity for sql expression compiler issues.
 */
public class CompileSeverity {

    /**
     * Severities are fixed instances with a private constructor, so they can be compared by
     * identity, as CompilerMessages does with ==.
     */
    public static final CompileSeverity ERROR = new CompileSeverity("error");
    public static final CompileSeverity WARNING = new CompileSeverity("warning");
    public static final CompileSeverity INFO = new CompileSeverity("info");

    private final String name;

    /**
     * Instantiates a new compile severity.
     * 
     * @param name the name
     */
    private CompileSeverity(String name) {
        this.name = name;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }
}
