/*
 * Extends the server message reporter with fatal messages, with or without a causing throwable.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.xstandalone.commons.server.messages.ISimpleServerMessageReporter;

public interface IFatalMessageReporter extends ISimpleServerMessageReporter {
    void fatal(String message, Throwable e);

    void fatal(String message);
}
