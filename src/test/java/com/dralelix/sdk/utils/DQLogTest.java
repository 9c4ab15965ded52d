/*
 * Tests DQLog's filtering through Robolectric's ShadowLog. Each test logs under tag "T", reads
 * back what reached android.util.Log as "priority:message" strings, and compares them with the
 * expected list. DQLog is configured through static calls, so its settings outlive a test: @Before
 * empties the captured log and @After puts back the level and categories the tests change.
 */
package com.dralelix.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DQLogTest {

    /**
     * A second category bit (value 2), enabled only inside the category test and disabled again
     * afterwards.
     */
    private static final int OTHER_CATEGORY = 1 << 1;

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @After
    public void restoreDefaults() {
        // Undoes whatever each test changed, so test order cannot change what gets logged.
        DQLog.setLogLevel(DQLog.DQLOG_VERBOSE);
        DQLog.disableCategory(OTHER_CATEGORY);
        DQLog.enableCategory(DQLog.DQLOG_CATEGORY_GENERIC);
    }

    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            // item.type is the android.util.Log priority number, so a debug message reads as
            // "3:d".
            lines.add(item.type + ":" + item.msg);
        }
        return lines;
    }

    private static void logAllLevels() {
        DQLog.v("T", "v");
        DQLog.d("T", "d");
        DQLog.i("T", "i");
        DQLog.w("T", "w");
        DQLog.e("T", "e");
        DQLog.wtf("T", "wtf");
    }

    @Test
    public void levelLetsThroughOnlyMoreSevereMessages() {
        logAllLevels();
        // At DQLOG_VERBOSE the "v" line is missing, so only messages more severe than the set
        // level pass. The same rule leaves just "e" and "wtf" at DQLOG_WARN.
        assertEquals(List.of(Log.DEBUG + ":d", Log.INFO + ":i", Log.WARN + ":w", Log.ERROR + ":e", Log.ASSERT + ":wtf"), logged());

        ShadowLog.clear();
        DQLog.setLogLevel(DQLog.DQLOG_WARN);
        logAllLevels();
        assertEquals(List.of(Log.ERROR + ":e", Log.ASSERT + ":wtf"), logged());

        ShadowLog.clear();
        DQLog.setLogLevel(DQLog.DQLOG_OFF);
        logAllLevels();
        // Even at DQLOG_OFF, wtf still gets through.
        assertEquals(List.of(Log.ASSERT + ":wtf"), logged());
    }

    @Test
    public void categoriesGateMessagesButNotWtf() {
        DQLog.disableCategory(DQLog.DQLOG_CATEGORY_GENERIC);
        logAllLevels();
        DQLog.e(OTHER_CATEGORY, "T", "other");
        // With the generic category off, every two-argument call is dropped except wtf. The
        // OTHER_CATEGORY error is also dropped because that bit is not enabled yet.
        assertEquals(List.of(Log.ASSERT + ":wtf"), logged());

        ShadowLog.clear();
        DQLog.enableCategory(OTHER_CATEGORY);
        DQLog.e(OTHER_CATEGORY, "T", "other");
        DQLog.e("T", "generic");
        // The two-argument e() falls under the generic category, which is still disabled, so only
        // the OTHER_CATEGORY message appears.
        assertEquals(List.of(Log.ERROR + ":other"), logged());
    }
}
