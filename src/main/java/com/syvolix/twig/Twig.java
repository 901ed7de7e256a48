package com.syvolix.twig;

import com.syvolix.twig.logger.AbsLogger;
import com.syvolix.twig.logger.LogcatLogger;

import java.util.HashSet;

/**
 * <p>A modular logger for Android. </p>
 * <p>A lightweight stack trace is prepended to the message you want to log, to help to locate logcat calls while at development.</p>
 */
public class Twig {
    /**
     * Created with defaults on first use unless Builder.build installed one; every static call
     * goes through it.
     */
    private static Twig sInstance;

    private int mMaxStackEntries = 0;
    private boolean mShowFullName = false;
    private LogLevel mMinLogLevel = LogLevel.VERBOSE;
    private HashSet<String> mDisabledTags = new HashSet<String>();
    private AbsLogger mLogger = new LogcatLogger();

    private static Twig getInstance() {
        if (sInstance == null) {
            sInstance = new Twig();
        }

        return sInstance;
    }

    /**
     * @param tag Log entry tag
     * @param message Log entry message
     * @see Log#v(String, String)
     */
    public static void v(String tag, String message) {
        startLog(LogLevel.VERBOSE, tag, message);
    }

    /**
     * @param tag Log entry tag
     * @param message Log entry message
     * @see Log#d(String, String)
     */
    public static void d(String tag, String message) {
        startLog(LogLevel.DEBUG, tag, message);
    }

    /**
     * @param tag Log entry tag
     * @param message Log entry message
     * @see Log#i(String, String)
     */
    public static void i(String tag, String message) {
        startLog(LogLevel.INFO, tag, message);
    }

    /**
     * @param tag Log entry tag
     * @param message Log entry message
     * @see Log#w(String, String)
     */
    public static void w(String tag, String message) {
        startLog(LogLevel.WARN, tag, message);
    }

    /**
     * @param tag Log entry tag
     * @param message Log entry message
     * @see Log#e(String, String)
     */
    public static void e(String tag, String message) {
        startLog(LogLevel.ERROR, tag, message);
    }

    private static void startLog(LogLevel logLevel, String tag, String message) {
        Twig twig = getInstance();

        // Disabled tags and levels below the minimum return before any string or stack work.
        if (twig.mDisabledTags.contains(tag) || logLevel.getValue() < twig.mMinLogLevel.getValue()) { return; }

        final StringBuilder sb = new StringBuilder();

        if (twig.mMaxStackEntries > 0) {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            int SIZE = elements.length;
            // Frames 0 to 2 are getStackTrace, startLog and Twig.v/d/i/w/e; END is their caller.
            // At most mMaxStackEntries frames from END outwards are appended, outermost first.
            int END = 3;
            int START = Math.min(SIZE, END + twig.mMaxStackEntries) - 1;

            int i = START;
            int counter = 0;
            String end;
            String className;

            while (i >= END) {
                if (elements[i].getLineNumber() != 0) {
                    // A frame reporting line number 0 is shown without the parenthesized number.
                    end = String.format("(%d)->", elements[i].getLineNumber());
                } else {
                    end = "->";
                }

                if (twig.mShowFullName) {
                    className = elements[i].getClassName();
                } else {
                    // Keeps only the simple class name. split drops trailing empty strings, so a
                    // name made only of dots yields an empty array.
                    String[] parts = elements[i].getClassName().split("\\.");

                    if (parts.length == 0) {
                        className = elements[i].getClassName();
                    } else {
                        className = parts[parts.length - 1];
                    }
                }

                // Each frame appends as Class.method(line)->, and the message follows after a
                // space.
                sb.append(className).append(".").append(elements[i].getMethodName()).append(end);

                i--;
                counter++;
            }

            sb.append(" ").append(message);
        } else {
            sb.append(message);
        }

        twig.mLogger.log(new LogTuple(logLevel, tag, sb.toString()));
    }

    /**
     * Use this method to disable Twig calls with a particular tag
     *
     * @param tag The log tag you are disabling
     */
    public static void disableTag(String tag) {
        // Tags live in the current instance; a later Builder.build installs a new Twig with no
        // disabled tags.
        getInstance().mDisabledTags.add(tag);
    }

    /**
     * Use this method to enable previously disabled Twig calls
     * @param tag The log tag you are enabling
     */
    public static void enableTag(String tag) {
        getInstance().mDisabledTags.remove(tag);
    }

    public static class Builder {
        private Twig mTwig;

        public Builder() {
            // Settings apply to this private Twig and reach logging only once build is called.
            mTwig = new Twig();
        }

        /**
         * Specify whether Twig prepends a lightweight stack trace to the given message.
         *
         * @param stackEntries A positive value enables the stack trace.
         *            Use 0 (default) or a negative value to disable it.
         * @return The current Builder
         */
        public Builder setMaxStackEntries(int stackEntries) {
            mTwig.mMaxStackEntries = stackEntries;
            return this;
        }

        /**
         * Specify whether Twig should use its default Logcat logger or a custom one if you want have your own
         * {@code AbsLogger} implementation.
         *
         * @param logger The custom implementation of {@link AbsLogger}
         * @return The current builder
         */
        public Builder setLogger(final AbsLogger logger) {
            // Must not be null; startLog calls log on it without a check.
            mTwig.mLogger = logger;
            return this;
        }

        /**
         * The minimum level of abovethe given argument. Disabled entries are those whose
         * importance are below the argument level.
         *
         * e.g.: If you use {@link LogLevel#ERROR} only error logs will be actually
         * logged.
         *
         * @param logLevel The minimum accepted {@link LogLevel}
         * @return The current builder
         */
        public Builder setMinimumLogLevel(final LogLevel logLevel) {
            mTwig.mMinLogLevel = logLevel;
            return this;
        }

        /**
         * Explicitly defines whether to use fully qualified class names if they are displayed or
         * not.
         *
         * @param show True if fully qualified class names should be used
         * @return The current builder
         */
        public Builder showFullyQualifiedClassNames(final boolean show) {
            mTwig.mShowFullName = show;
            return this;
        }

        /**
         * Builds the Twig instance
         */
        public void build() {
            // Installs the builder's own instance, so setter calls made after build change the
            // live logger.
            sInstance = mTwig;
        }
    }
}
