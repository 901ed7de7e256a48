package com.syvolix.twig.logger;

import com.syvolix.twig.LogTuple;

/**
 * Base of every Twig logger: receives each entry that passed Twig's filters.
 */
public abstract class AbsLogger {
    public abstract void log(LogTuple tuple);
}
