/*
 * Extends the statement factory with transaction control: finishing with or without an explicit
 * commit flag, running a callback that receives this transaction, and registering disposable
 * resources that accept disposal listeners and are returned as their own type.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmTransaction extends IRdmStatements {

    void finish();

    void finish(boolean commit);

    <T> T run(IRdmTransactionRunner<T> runner);

    interface IRdmTransactionRunner<T> {
        T run(IRdmTransaction tx);
    }

    interface IRdmDisposable {
        public void dispose();
        public void register(IRdmDisposedListener listener);
    }

    interface IRdmDisposedListener {
        public void disposed();
    }

    <T extends IRdmDisposable> T registerDisposable(T resource);
}
