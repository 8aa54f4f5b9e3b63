/*
 * Drives MotionSeat3DofController over Robolectric's Bluetooth in both classic and BLE form, with
 * TestSeat acting as the seat. Each test builds its controller through create, which records
 * statuses in a list and every update in a queue. Classic frames are read from the socket's output
 * sink, and BLE frames from the shadow GATT's latest write. The After method cancels whichever
 * controller was created last, so sending stops between tests.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static com.cylalix.library.cpp.cubex.MotionSeatContoller.MotionSeat3DofController.Status.*;
import static com.cylalix.library.cpp.cubex.MotionSeatContoller.TestSeat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.MotionSeat3DofController.ControlMode;
import com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math.Motor;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionSeat3DofControllerTest {

    /**
     * Filled by the controller's callbacks and read by the test while it polls, so both are
     * concurrent collections.
     */
    private final List<MotionSeat3DofController.Status> statuses = new CopyOnWriteArrayList<>();
    /**
     * Grade updates arrive as 3-element arrays and angle updates as 2-element arrays, in order;
     * tests tell them apart by length.
     */
    private final BlockingQueue<float[]> updates = new LinkedBlockingQueue<>();
    private MotionSeat3DofController controller;

    /**
     * Overwrites the controller field, so After cancels only the latest one. A test that creates
     * twice cancels the earlier controller itself, as the classic test does.
     */
    private MotionSeat3DofController create(boolean isClassicVersion, String seat) {
        controller = MotionSeat3DofController.create(isClassicVersion, seat);
        controller.setStatusCallback(new MotionSeat3DofController.StatusCallback() {
            @Override
            public void onStatus(MotionSeat3DofController.Status status) {
                statuses.add(status);
            }
        });
        controller.setUpdateCallback(new MotionSeat3DofController.UpdateCallback() {
            @Override
            public void onUpdate(byte gradeFront, byte gradeLeftRear, byte gradeRightRear) {
                updates.add(new float[]{gradeFront, gradeLeftRear, gradeRightRear});
            }

            @Override
            public void onUpdate2(float dofPitch, float dofRoll) {
                updates.add(new float[]{dofPitch, dofRoll});
            }
        });
        return controller;
    }

    @After
    public void cancel() {
        if (controller != null) {
            controller.cancel();
        }
    }

    /**
     * Expected frames come from the same Motor routine with restriction on: byte 0 is the header,
     * and bytes 1–3 are the grades reported by onUpdate.
     */
    private static byte[] motorFrame(float pitch, float roll) {
        byte[] frame = new byte[4];
        Motor.getGradeOfSeat(frame, pitch, roll, true);
        return frame;
    }

    @Test
    public void classicSeatIsFoundByNameOrAddressAndGetsFramesUntilCancelled() throws Exception {
        paired();
        // "Other seat" matches neither the paired seat's name nor its address, so execute fails.
        // The address and "CubeX", the start of "CubeX Seat", both succeed.
        assertFalse(create(true, "Other seat").execute());
        assertTrue(create(true, ADDRESS).execute());
        controller.cancel();
        assertTrue(create(true, "CubeX").execute());
        InputStream sink = classicSink(controller);
        waitFor(() -> statuses.contains(ConnectedToMotionSeat));

        // Grades are set before the mode, so the first Grade frame is 0xFE followed by 60, 70 and
        // 80.
        controller.inputGradeValue((byte) 60, (byte) 70, (byte) 80);
        controller.setControlMode(ControlMode.Grade);
        assertArrayEquals(new byte[]{(byte) 0xFE, 60, 70, 80}, frame(sink));

        // Wait, discard whatever was already queued, then wait again. Zero bytes afterwards shows
        // sending stopped after cancel.
        controller.cancel();
        Thread.sleep(100);
        sink.skip(sink.available());
        Thread.sleep(200);
        assertEquals(0, sink.available());
    }

    @Test
    public void degreeModeSendsNothingBeforeMotionInputThenTheMotorGrades() throws Exception {
        paired();
        create(true, NAME).execute();
        InputStream sink = classicSink(controller);
        // No mode is set, so the test names Degree as the default. Degree mode sends no frame and
        // no update until motion input comes.
        Thread.sleep(200);
        assertEquals(0, sink.available());
        assertTrue(updates.isEmpty());

        // The wash-out filter scales the rotation: 90 gives a pitch of 10, 180 a roll of 10.
        controller.inputMotionValue(0, 0, 0, 36, 0, -108);
        // By the scaling above, 36 gives a pitch of 36 / 90 × 10 = 4, and -108 gives a roll of
        // -108 / 180 × 10 = -6.
        byte[] expected = motorFrame(4, -6);
        assertArrayEquals(expected, frame(sink));
        // Each tick reports the grades first and the angles second.
        assertArrayEquals(new float[]{expected[1], expected[2], expected[3]}, updates.poll(1, TimeUnit.SECONDS), 0);
        assertArrayEquals(new float[]{4, -6}, updates.poll(1, TimeUnit.SECONDS), 0);

        // A step of 1 mm forward within one tick is 0.001 * 30 * 30 = 0.9 of acceleration, which
        // tilts the pitch by asin(0.2 * 0.9 * sin 10°) ≈ 1.8° more.
        controller.inputMotionValue(0, 0.001f, 0, 36, 0, -108);
        // Polls past grade updates and earlier ticks until the pitch settles near 4 + 1.8 = 5.8,
        // hence the 5.7–5.9 window.
        waitFor(() -> {
            float[] update = updates.poll();
            return update != null && update.length == 2 && update[0] > 5.7 && update[0] < 5.9;
        });
    }

    @Test
    public void clipAndShakeClipsEachAngleThenShakesItByUpToTheSetting() throws Exception {
        paired();
        create(true, NAME).execute();
        // Rotations of 108 and -18 scale to a pitch of 12 and a roll of -2. Each reported angle
        // must be a whole number inside the asserted bands, and the grades must match Motor's
        // frame for those exact angles.
        controller.setClipAndShake(-2);
        controller.inputMotionValue(0, 0, 0, 108, 0, -18);
        // Ten rounds, because the shake can differ on each tick; each round takes one grade update
        // and then its angle update.
        for (int i = 0; i < 10; i++) {
            float[] grades = updates.poll(1, TimeUnit.SECONDS);
            float[] angles = updates.poll(1, TimeUnit.SECONDS);
            assertTrue(angles[0] >= 6 && angles[0] <= 10 && angles[0] == Math.round(angles[0]));
            assertTrue(angles[1] >= -3 && angles[1] <= 1 && angles[1] == Math.round(angles[1]));
            byte[] expected = motorFrame(angles[0], angles[1]);
            assertArrayEquals(new float[]{expected[1], expected[2], expected[3]}, grades, 0);
        }
    }

    @Test
    public void gradeModeSendsTheInputGradesAndNoneSendsNothing() throws Exception {
        paired();
        create(true, NAME).execute();
        controller.inputGradeValue((byte) 50, (byte) 200, (byte) 125);
        // fromValue(1) is Grade. (byte) 200 is -56 as a signed byte, so the expected value is cast
        // the same way.
        controller.setControlMode(ControlMode.fromValue(1));
        assertArrayEquals(new float[]{50, (byte) 200, 125}, updates.poll(1, TimeUnit.SECONDS), 0);

        // fromValue(2) is None. Updates already under way get 100 ms to land and are cleared, then
        // none may appear for 200 ms.
        controller.setControlMode(ControlMode.fromValue(2));
        Thread.sleep(100);
        updates.clear();
        Thread.sleep(200);
        assertTrue(updates.isEmpty());
    }

    @Test
    public void controlModeFromValue() {
        // Only 0 and 1 pick a mode; -1, 7 and any other value give None.
        assertEquals(ControlMode.Degree, ControlMode.fromValue(0));
        assertEquals(ControlMode.Grade, ControlMode.fromValue(1));
        assertEquals(ControlMode.None, ControlMode.fromValue(-1));
        assertEquals(ControlMode.None, ControlMode.fromValue(7));
    }

    /**
     * The seat is only registered, not paired. The main looper is idled so the BLE controller's
     * scan is running before the test continues.
     */
    private BluetoothDevice startBle() throws Exception {
        GlobalUse.instance().setGlobalContext(RuntimeEnvironment.getApplication());
        BluetoothDevice seat = device(NAME, ADDRESS);
        assertTrue(create(false, "CubeX").execute());
        shadowOf(Looper.getMainLooper()).idle();
        return seat;
    }

    @Test
    public void bleSeatIsAnsweredStartedOnOkAndDisconnectedOnCancel() throws Exception {
        BluetoothDevice seat = startBle();
        // An unrelated phone is reported first; accept takes the latest GATT, which must be the
        // seat's.
        scanFinds(device("Phone", "66:77:88:99:AA:BB"), seat);
        BluetoothGattCharacteristic serial = serialCharacteristic(SERIAL);
        final BluetoothGatt gatt = accept(seat, serial);

        // "confirm" is answered with the single byte 0xFD and reports no status; only "ok" reports
        // ConnectedToMotionSeat.
        send(gatt, serial, "confirm");
        assertArrayEquals(new byte[]{(byte) 0xFD}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(statuses.isEmpty());
        send(gatt, serial, "ok");
        assertEquals(ConnectedToMotionSeat, statuses.get(0));

        controller.inputGradeValue((byte) 60, (byte) 70, (byte) 80);
        controller.setControlMode(ControlMode.Grade);
        // Waits for the first 4-byte write, skipping the earlier one-byte answer.
        waitFor(() -> shadowOf(gatt).getLatestWrittenBytes().length == 4);
        assertArrayEquals(new byte[]{(byte) 0xFE, 60, 70, 80}, shadowOf(gatt).getLatestWrittenBytes());

        controller.cancel();
        assertEquals(DisconnectedFromMotionSeat, statuses.get(1));
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void bleScanWithoutTheSeatReportsNotFound() throws Exception {
        startBle();
        scanFinds(device("Phone", "66:77:88:99:AA:BB"));
        // Advances 10 s of looper time so the scan can end without finding the seat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(NotFoundMotionSeat, statuses.get(0));
    }

    @Test
    public void bleSeatWithoutASerialCharacteristicReportsNotConnected() throws Exception {
        BluetoothDevice seat = startBle();
        scanFinds(seat);
        // The characteristic can be written but does not notify, so the connection is reported as
        // NotConnectedToMotionSeat.
        accept(seat, serialCharacteristic(BluetoothGattCharacteristic.PROPERTY_WRITE));
        assertEquals(NotConnectedToMotionSeat, statuses.get(0));
    }

    @Test
    public void bleScanEndsOnCancelAndOnAnotherExecute() throws Exception {
        startBle();
        // A second execute while scanning must leave exactly one scan callback, and cancel must
        // remove it.
        assertTrue(controller.execute());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        controller.cancel();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bleLinkLostReconnects() throws Exception {
        BluetoothDevice seat = startBle();
        scanFinds(seat);
        BluetoothGattCharacteristic serial = serialCharacteristic(SERIAL);
        BluetoothGatt gatt = accept(seat, serial);
        send(gatt, serial, "ok");

        // After the link drops, the next scan that finds the seat opens a second GATT, and no
        // status beyond the first is reported.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        scanFinds(seat);
        assertEquals(2, shadowOf(seat).getBluetoothGatts().size());
        assertEquals(1, statuses.size());
    }
}
