package com.syvolix.twig.logger;

import android.util.Log;

import com.syvolix.twig.LogTuple;

/**
 * Twig's default logger: writes each entry to logcat at its level.
 */
public class LogcatLogger extends AbsLogger {
    @Override
    public void log(LogTuple tuple) {
        Log.println(tuple.getLogLevel().getValue(), tuple.getTag(), tuple.getMessage());
    }
}
