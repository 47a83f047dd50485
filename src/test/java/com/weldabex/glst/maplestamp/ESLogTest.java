/*
 * Checks which ESLog calls reach the log: of calls at every level, only the two errors that carry
 * a throwable and the println are written, and getStackTraceString copes with null.
 */
package com.weldabex.glst.maplestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ESLogTest {
    @Test
    public void releaseWritesOnlyErrorsWithTraceAndPrintln() {
        Throwable tr = new IllegalStateException("boom");
        ESLog.v("v");
        ESLog.d("T", "d");
        ESLog.i("T", "i", tr);
        ESLog.w("w", tr);
        ESLog.e("T", "e");
        ESLog.e("e1", tr);
        ESLog.e("T", "e2", tr);
        ESLog.println(ESLog.INFO, "T", "p");
        List<String> written = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Tag "T" catches the calls that pass an explicit tag; the rest are expected under a
            // tag that contains AppConst.LOG_TAG.
            if (item.tag.equals("T") || item.tag.contains(AppConst.LOG_TAG)) written.add(item.msg);
        }
        assertEquals(Arrays.asList("e1", "e2", "p"), written);
        // A null throwable gives an empty trace rather than throwing.
        assertEquals("", ESLog.getStackTraceString(null));
        assertTrue(ESLog.getStackTraceString(tr).contains("IllegalStateException: boom"));
    }
}
