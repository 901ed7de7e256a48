/*
 * Immutable holder of one log entry's level, tag and message, all set once in the constructor.
 * LogcatLogger reads all three to call Log.println.
 */
package com.syvolix.twig;

/**
 * One log entry as Twig hands it to a logger.
 */
public class LogTuple {
    private final LogLevel mLogLevel;
    private final String mTag;
    private final String mMessage;

    public LogTuple(LogLevel logLevel, String tag, String message) {
        mLogLevel = logLevel;
        mTag = tag;
        mMessage = message;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    public String getTag() {
        return mTag;
    }

    public String getMessage() {
        return mMessage;
    }
}
