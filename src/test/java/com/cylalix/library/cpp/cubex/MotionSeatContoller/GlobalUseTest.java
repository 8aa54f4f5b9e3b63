/*
 * Checks that showToastAndLog joins the label and the exception's message as "Seat: lost" for both
 * the toast and the log entry, filed under the tag "Motion Seat Controller". The context is set
 * first, and the main looper is idled so a toast posted to it is shown before the check.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalUseTest {

    @Test
    public void toastAddsTheExceptionMessageAndLogsUnderTheAppLabel() {
        GlobalUse.instance().setGlobalContext(RuntimeEnvironment.getApplication());
        GlobalUse.instance().showToastAndLog("Seat", new Exception("lost"), false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seat: lost", ShadowToast.getTextOfLatestToast());
        assertEquals("Seat: lost", ShadowLog.getLogsForTag("Motion Seat Controller").get(0).msg);
    }
}
