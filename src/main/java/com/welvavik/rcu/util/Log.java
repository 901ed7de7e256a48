/*
 * Writes Android log lines at numbered levels and finds the calling code by walking the current
 * thread's stack. The static v/d/i/w/e methods build a Trace for their caller and pass its short
 * class name as the tag to the shared Logger. On that path the Logger's own tag goes unused.
 * Logger instances called directly use their fixed tag and drop lines below their threshold before
 * handing them to android.util.Log.println.
 */
package com.welvavik.rcu.util;

public class Log {

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private static final String DEFAULT_TAG = "HUMAXCAST:";
    /**
     * Shared by every static method, but its tag only appears when callers log through
     * getDefault(); its level starts at VERBOSE, so all lines pass.
     */
    private static Logger sLogger = new Logger(DEFAULT_TAG);

    public static Logger getDefault() {
        return sLogger;
    }

    public static void trace() {
        Trace trace = Trace.caller();
        // Logs the caller's position as text such as Foo.bar():42 at VERBOSE.
        sLogger.println(VERBOSE, trace.className, trace.toString());
    }

    public static void v(String text) {
        Trace trace = Trace.caller();
        sLogger.println(Log.VERBOSE, trace.className, text);
    }

    public static void d(String text) {
        Trace trace = Trace.caller();
        sLogger.println(Log.DEBUG, trace.className, text);
    }

    public static void i(String text) {
        Trace trace = Trace.caller();
        sLogger.println(Log.INFO, trace.className, text);
    }

    public static void w(String text) {
        Trace trace = Trace.caller();
        sLogger.println(Log.WARN, trace.className, text);
    }

    public static void e(String text) {
        Trace trace = Trace.caller();
        sLogger.println(Log.ERROR, trace.className, text);
    }

    public static class Logger {
        String tag;
        int level;
        int stackDepth;

        public Logger() {
            // Tags the logger with the short class name of the code that ran new Logger(), because
            // caller() skips the frames of the stack walk and this constructor.
            this(Trace.caller().className);
        }

        public Logger(String tag) {
            this.tag = tag;
            this.level = VERBOSE;
            this.stackDepth = 0;
        }

        public void trace() {
            println(VERBOSE, tag, Trace.caller().toString());
        }

        public void v(String text) {
            println(VERBOSE, tag, text);
        }

        public void d(String text) {
            println(DEBUG, tag, text);
        }

        public void i(String text) {
            println(INFO, tag, text);
        }

        public void w(String text) {
            println(WARN, tag, text);
        }

        public void e(String text) {
            println(ERROR, tag, text);
        }

        public void println(int level, String tag, String text) {
            // Levels compare numerically: with the threshold at WARN (5) a DEBUG (3) line is
            // dropped while ERROR (6) passes.
            if (level >= this.level) {
                android.util.Log.println(level, tag, text);
            }
        }
    };

    public static class Trace {
        public String className;
        public String method;
        public int lineNumber;

        public Trace(String clazz, String method, int lineNumber) {
            this.className = clazz != null ? clazz : "Unknown";
            this.method = method != null ? method : "unknown";
            // A negative line number, such as the -2 a native frame reports, is stored as -1.
            this.lineNumber = lineNumber >= 0 ? lineNumber : -1;
        }

        public static Trace here() {
            return Trace.get(1);
        }

        public static Trace caller() {
            return Trace.get(2);
        }

        public static Trace get(int levelAboveThis) {
            StackTraceElement[] elems = Thread.currentThread().getStackTrace();
            // Reads index 3 plus levelAboveThis: here() reads index 4, the method that called
            // here(), and caller() reads index 5, one frame above the method that called caller().
            int level = 1 + 2; // 2 : extra on this method
            Trace trace;
            // A stack shorter than the wanted index yields Unknown, unknown and -1 instead of an
            // index error.
            if (level + levelAboveThis < elems.length) {
                StackTraceElement elem = elems[level + levelAboveThis];
                String className = elem.getClassName();
                int pos = className.lastIndexOf('.');
                if (pos >= 0) {
                    // Keeps only the part after the last dot, so a.b.Foo$Bar becomes Foo$Bar.
                    className = className.substring(pos + 1);
                }
                trace = new Trace(className, elem.getMethodName(), elem.getLineNumber());
            } else {
                trace = new Trace(null, null, -1);
            }

            return trace;
        }

        public String toString() {
            return className + "." + method + "():" + lineNumber;
        }
    };
}
