package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part for a moment: drives a paired classic seat (Robolectric's Bluetooth) through
 * the wrapper in Degree mode. The UnityPlayer stand-in prints each message that Unity would get.
 * Not a test: only `mvn -Prun test -Dtest=UnityExample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice seat = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(seat).setName("CubeX Seat");
        shadowOf(adapter).setBondedDevices(Collections.singleton(seat));

        MotionSeat3DofControllerUnityWrapper wrapper = new MotionSeat3DofControllerUnityWrapper(
                true, "CubeX", "SeatManager", "OnSeatStatus", "OnSeatGrades", "OnSeatPitchRoll");
        wrapper.setControlMode(0);
        System.out.println("execute: " + wrapper.execute());
        for (int i = 0; i < 4; i++) {
            wrapper.inputMotionValue(0, 0, 0, 2 * i, 0, -3 * i);
            Thread.sleep(100);
        }
        System.out.println("cancel: " + wrapper.cancel());
    }
}
