/*
 * Lets a provider hold queries in a FIFO queue and run them later: pushQuery stores each param and
 * callback as an AsyncQuery, and doQueries runs them in order.
 */
package com.welvavik.metadata.provider;

import java.util.LinkedList;
import java.util.Queue;

public abstract class AsyncContentProvider extends ContentProvider {

    private Queue<Runnable> mPendingRequests = new LinkedList<Runnable>();

    protected void pushQuery(AsyncQuery request) {
        mPendingRequests.add(request);
    }

    protected AsyncQuery popQuery() {
        return (mPendingRequests.size() > 0) ? (AsyncQuery) mPendingRequests.poll() : null;
    }

    protected void doQueries() {
        AsyncQuery req;

        // Pops until the queue is empty, so queries pushed while draining run in the same pass.
        while ((req = popQuery()) != null)
            req.run();
    }

    public class AsyncQuery implements Runnable {
        private Param param;
        private Callback callback;

        public AsyncQuery(Param param, Callback callback) {
            this.param = param;
            this.callback = callback;
        }

        /**
         * Goes through the enclosing provider's query, so each deferred request is built and
         * wrapped as a fresh one.
         */
        public void run() { query(param, callback); }
    }
}
