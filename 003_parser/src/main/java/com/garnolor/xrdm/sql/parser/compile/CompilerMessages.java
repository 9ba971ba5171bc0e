package com.garnolor.xrdm.sql.parser.compile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Expression compiler messages.
 */
public class CompilerMessages {

    private final Collection<CompilerMessage> messages = new ArrayList<>();
    private boolean error = false;

    /**
     * Adds the message.
     * 
     * @param msg the msg
     */
    public void addMessage(CompilerMessage msg) {
        messages.add(msg);
        // The error flag is sticky: after one ERROR message, later warnings or infos never reset
        // it.
        if (!error) {
            error = msg.getCompilerSeverity() == CompileSeverity.ERROR;
        }
    }

    /**
     * Gets the messages.
     * 
     * @return the messages
     */
    public CompilerMessage[] getMessages() {
        // This returns a new array in insertion order, so changes to it do not affect the stored
        // messages.
        return messages.toArray(new CompilerMessage[0]);
    }

    /**
     * Checks if is error.
     * 
     * @return true, if is error
     */
    public boolean isError() {
        return error;
    }

}
