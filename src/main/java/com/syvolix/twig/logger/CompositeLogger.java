package com.syvolix.twig.logger;

import com.syvolix.twig.LogTuple;

/**
 * Use this wrapper to use more than one logger at a time.
 */
public class CompositeLogger extends AbsLogger {
    private final AbsLogger[] mLoggers;

    public CompositeLogger(AbsLogger... loggers) {
        if (loggers == null || loggers.length == 0) {
            throw new IllegalArgumentException("You must use at least one logger!");
        }

        // Stored without copying, so later changes to a passed array show up here.
        mLoggers = loggers;
    }

    @Override
    public void log(LogTuple tuple) {
        // Loggers run in the given order, and an exception stops those after it.
        for (AbsLogger logger : mLoggers) {
            logger.log(tuple);
        }
    }
}
