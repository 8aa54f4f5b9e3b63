/*
 * Checks the wrapper's messages to Unity by capturing standard output, where each UnitySendMessage
 * call appears as "UnitySendMessage(object, method, text)". Before sets the current activity and
 * redirects System.out to a buffer. After cancels any wrapper and restores the stream. One test
 * runs a paired classic seat end to end; the other calls the callbacks directly to pin the text
 * forms and the effect of empty method names.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionSeat3DofControllerUnityWrapperTest {

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private MotionSeat3DofControllerUnityWrapper wrapper;

    @Before
    public void captureMessages() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Autoflush pushes each printed line into the buffer at once, so polling sees it.
        System.setOut(new PrintStream(messages, true));
    }

    @After
    public void restore() {
        if (wrapper != null) {
            wrapper.cancel();
        }
        System.setOut(out);
    }

    @Test
    public void unityDrivesAClassicSeatAndGetsItsMessages() throws Exception {
        TestSeat.paired();
        wrapper = new MotionSeat3DofControllerUnityWrapper(true, "CubeX", "Seat", "OnStatus", "OnUpdate", "OnUpdate2");
        wrapper.setControlMode(0);
        assertTrue(wrapper.execute());
        // 18 and -54 scale to a pitch of 2 and a roll of -3, as the "2.0/-3.0" message shows.
        // Their grades print as 141/115/139.
        wrapper.inputMotionValue(0, 0, 0, 18, 0, -54);
        TestSeat.waitFor(() -> messages.toString().contains("OnUpdate2, 2.0/-3.0)"));
        assertTrue(messages.toString().contains("UnitySendMessage(Seat, OnStatus, ConnectedToMotionSeat)"));
        assertTrue(messages.toString().contains("UnitySendMessage(Seat, OnUpdate, 141/115/139)"));
    }

    @Test
    public void messageFormsAndEmptyCallbackNames() {
        MotionSeat3DofControllerUnityWrapper wrapper = new MotionSeat3DofControllerUnityWrapper(true, "CubeX", "Seat", "OnStatus", "OnUpdate", "OnUpdate2");
        wrapper.onStatus(MotionSeat3DofController.Status.NotFoundMotionSeat);
        // Bytes print unsigned: -1 becomes 255 and -128 becomes 128. Floats use Java's default
        // text, such as 1.5 and -0.25.
        wrapper.onUpdate((byte) 10, (byte) -1, (byte) -128);
        wrapper.onUpdate2(1.5f, -0.25f);
        assertEquals("UnitySendMessage(Seat, OnStatus, NotFoundMotionSeat)\n"
                + "UnitySendMessage(Seat, OnUpdate, 10/255/128)\n"
                + "UnitySendMessage(Seat, OnUpdate2, 1.5/-0.25)\n", messages.toString());

        messages.reset();
        // An empty method name suppresses that message entirely, so nothing is printed for any of
        // the three.
        wrapper = new MotionSeat3DofControllerUnityWrapper(true, "CubeX", "Seat", "", "", "");
        wrapper.onStatus(MotionSeat3DofController.Status.NotFoundMotionSeat);
        wrapper.onUpdate((byte) 10, (byte) -1, (byte) -128);
        wrapper.onUpdate2(1.5f, -0.25f);
        assertEquals("", messages.toString());
    }
}
