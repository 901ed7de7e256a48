package com.welvavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {
    @Test
    public void entriesAreAppendedToPairingLog() throws Exception {
        FileLog.startPairingLog();
        FileLog.endPairingLog("Living room");
        FileLog.errorPairingLog("timeout");

        File log = new File(Environment.getExternalStorageDirectory(), "humaxcast/pairing.log");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("===="));
        String time = ">> \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
        assertTrue(lines.get(1), lines.get(1).matches(time + "Pairing Start"));
        assertTrue(lines.get(2), lines.get(2).matches(time + "Pairing End \\(Living room\\)"));
        assertTrue(lines.get(3), lines.get(3).matches(time + "Pairing Error \\(timeout\\)"));
    }
}
