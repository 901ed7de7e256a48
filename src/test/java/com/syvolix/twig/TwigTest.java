/*
 * Checks that each Twig.Builder.build replaces the global logging setup. The default builder
 * writes to the Android log. A composite logger with a minimum level and a disabled tag receives
 * only the allowed message. A stack-entry limit puts the caller chain in front of the message.
 * ListLogger records every tuple it gets so the assertions can read them back.
 */
package com.syvolix.twig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolix.twig.logger.AbsLogger;
import com.syvolix.twig.logger.CompositeLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwigTest {
    static class ListLogger extends AbsLogger {
        final List<LogTuple> mTuples = new ArrayList<>();

        @Override
        public void log(LogTuple tuple) {
            mTuples.add(tuple);
        }
    }

    @Test
    public void logsThroughBuilderSettings() {
        new Twig.Builder().build();
        Twig.w("cast", "default");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("cast").get(0);
        assertEquals(android.util.Log.WARN, item.type);
        assertEquals("default", item.msg);

        ListLogger a = new ListLogger();
        ListLogger b = new ListLogger();
        new Twig.Builder().setLogger(new CompositeLogger(a, b))
                .setMinimumLogLevel(LogLevel.INFO).build();
        // Of the three calls that follow, only "hello" passes: debug is below INFO and "off" is
        // disabled. So each logger in the composite holds exactly one tuple.
        Twig.disableTag("off");
        Twig.d("cast", "too low");
        Twig.e("off", "disabled");
        Twig.i("cast", "hello");
        for (ListLogger l : new ListLogger[] {a, b}) {
            assertEquals(1, l.mTuples.size());
            assertEquals(LogLevel.INFO, l.mTuples.get(0).getLogLevel());
            assertEquals("cast", l.mTuples.get(0).getTag());
            assertEquals("hello", l.mTuples.get(0).getMessage());
        }

        // two frames: the caller of Twig.v and the frame that called it, outermost first
        new Twig.Builder().setLogger(a).setMaxStackEntries(2).build();
        Twig.v("cast", "traced");
        // Index 1, because a still holds the "hello" tuple from the previous setup.
        String msg = a.mTuples.get(1).getMessage();
        assertTrue(msg, msg.matches(
                "[\\w$.]+\\.[\\w$]+(\\(-?\\d+\\))?->TwigTest\\.logsThroughBuilderSettings\\(\\d+\\)-> traced"));
    }
}
