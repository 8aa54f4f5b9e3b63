/*
 * Runs MotionSeatClassicAsyncTask against the shadow adapter and records its statuses in order. An
 * unpaired device yields NotConnected alone. With a paired seat, the test closes the task's reader
 * stream, reached by reflection, and expects Connected, Error and Disconnected, with the socket no
 * longer connected.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static com.cylalix.library.cpp.cubex.MotionSeatContoller.MotionSeatClassicAsyncTask.Status.*;
import static com.cylalix.library.cpp.cubex.MotionSeatContoller.TestSeat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionSeatClassicAsyncTaskTest {

    private final List<MotionSeatClassicAsyncTask.Status> statuses = new CopyOnWriteArrayList<>();
    /**
     * The instance initializer registers the listener before any test calls execute.
     */
    private final MotionSeatClassicAsyncTask task = new MotionSeatClassicAsyncTask();
    {
        task.setOnStatusListener(new MotionSeatClassicAsyncTask.IStatusListener() {
            @Override
            public void onStatus(MotionSeatClassicAsyncTask.Status status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void deviceNotPairedReportsNotConnected() throws Exception {
        task.execute(device(NAME, ADDRESS));
        waitFor(() -> !statuses.isEmpty());
        assertEquals(Arrays.asList(NotConnected), statuses);
    }

    @Test
    public void readFailureReportsErrorThenDisconnected() throws Exception {
        task.execute(paired());
        waitFor(() -> statuses.contains(Connected));
        // The socket is captured before the failure so it can still be checked after the task
        // tears down.
        BluetoothSocket socket = (BluetoothSocket) field(task, "socket");
        ((InputStream) field(task, "reader")).close();
        // Statuses come from the task's own thread, so the test waits for all three.
        waitFor(() -> statuses.size() == 3);
        assertEquals(Arrays.asList(Connected, Error, Disconnected), statuses);
        assertFalse(socket.isConnected());
    }
}
