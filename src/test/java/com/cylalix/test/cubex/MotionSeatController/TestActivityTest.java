/*
 * Robolectric tests that drive TestActivity through its labelled buttons, rotation-vector samples
 * and the dialogs and activities it opens, then check the text labels, toasts, log entries,
 * recorded script files and the bytes sent to a classic or BLE seat. Each test gets a fresh
 * activity built after a shadow rotation sensor is registered. Every click is followed by running
 * the main looper, so posted work has happened before the next assertion. Seat devices, sinks,
 * waits and reflection come from the statically imported TestSeat helpers.
 */
package com.cylalix.test.cubex.MotionSeatController;

import static com.cylalix.library.cpp.cubex.MotionSeatContoller.TestSeat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.MotionSeat3DofController;
import com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math.Motor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * The shadow of this adapter is switched on and off to steer the activity's Bluetooth-enabled
     * checks.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private SensorManager sensorManager;
    private ActivityController<TestActivity> screen;
    private TestActivity activity;

    @Before
    public void start() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor must be added before the activity is built on the next line, or its listener
        // registration would find no rotation-vector sensor.
        shadowOf(sensorManager).addSensor(rotationSensor);
        screen = Robolectric.buildActivity(TestActivity.class).setup();
        activity = screen.get();
        idle();
    }

    @After
    public void stop() {
        // The same ActivityController also shuts down the recreated screen that one test assigns
        // to this field.
        screen.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every message queued on the main looper, including runnables posted by the seat
        // code and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only direct children of the content view's first child are searched; toggle buttons are
     * TextViews too, so they match on their shown text, and a missing label yields null, which
     * click then turns into a NullPointerException.
     */
    private View control(String label) {
        ViewGroup controls = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View view = controls.getChildAt(i);
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    private void click(String label) {
        control(label).performClick();
        idle();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A rotation-vector sample: a turn of the phone about its x axis. */
    private void rotate(float degrees) {
        // Builds a unit quaternion for a turn about x: the vector part is sin(θ/2) on x and the
        // scalar is cos(θ/2), so 30 degrees gives about 0.2588 and 0.9659; the fifth value is left
        // at 0.
        double half = Math.toRadians(degrees / 2);
        // Accuracy 3 is SensorManager's high-accuracy status.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationSensor)
                .setValues(new float[]{(float) Math.sin(half), 0, 0, (float) Math.cos(half), 0}).setTimestamp(1).setAccuracy(3).build());
    }

    private static String gradesLabel(float pitch, float roll) {
        byte[] frame = new byte[4];
        // The expected seat frame comes from the same Motor routine the app uses, so tests compare
        // labels rather than hard-coded grades.
        Motor.getGradeOfSeat(frame, pitch, roll, true);
        return gradesLabel(frame);
    }

    private static String gradesLabel(byte[] frame) {
        // Byte 0 is the frame header and is left out; masking with 0xff shows bytes 1 to 3 as
        // unsigned 0 to 255.
        return String.format(Locale.US, "Front:%3d, Left-Rear:%3d, Right-Rear:%3d", frame[1] & 0xff, frame[2] & 0xff, frame[3] & 0xff);
    }

    private MotionSeat3DofController controller() throws Exception {
        // The controller is read from the fragment in the content frame through its member named
        // controller, not through any public accessor.
        return (MotionSeat3DofController) field(activity.getSupportFragmentManager().findFragmentById(android.R.id.content), "controller");
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ncube Motion Seat")) {
            // Matches whole messages exactly, and only under the "Ncube Motion Seat" tag.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pressDialog(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void chooseClassicSeat() {
        // Bluetooth stays enabled here, so the chooser opens directly with the paired device as
        // item 0.
        paired();
        click("Classic seat");
        shadowOf(dialog()).clickOnItem(0);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** With Bluetooth off, the button asks to turn it on, and the user agrees. */
    private void enableOnRequest(String button) {
        shadowOf(adapter).setEnabled(false);
        click(button);
        // With the adapter off, the click must start the enable request instead of the chooser.
        IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is turned on before RESULT_OK arrives, so the activity sees Bluetooth as
        // enabled when it resumes its flow.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void startShowsTheLabelsAndTheControls() {
        assertTrue(activity.findViewById(R.id.sample_text) instanceof AppCompatTextView);
        assertTrue(activity.findViewById(R.id.sample_text3) instanceof AppCompatTextView);
        assertNotNull(control("Classic seat"));
        assertNotNull(control("BLE seat"));
        for (String toggle : new String[]{"Process", "Record", "Roll"}) {
            assertTrue(control(toggle) instanceof ToggleButton);
        }
    }

    @Test
    public void rotationSampleShowsTheOrientation() {
        rotate(30);
        // The pattern wants exactly two spaces after "Pitch:" and allows a minus sign on roll and
        // yaw, since a value near zero can format as -0.000.
        assertTrue(label(R.id.sample_text), label(R.id.sample_text).matches("Pitch: {2}30\\.000, Roll: +-?0\\.000, Yaw: +-?0\\.000"));
    }

    @Test
    public void classicSeatChoice() {
        BluetoothDevice seat = paired();
        enableOnRequest("Classic seat");
        assertArrayEquals(new CharSequence[]{seat.getName()}, shadowOf(dialog()).getItems());

        // Confirming without picking an item, then turning Process on and off, must leave nothing
        // in the seat log.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        click("Process");
        click("Process");
        assertTrue(ShadowLog.getLogsForTag("Ncube Motion Seat").isEmpty());

        click("Classic seat");
        AlertDialog first = dialog();
        // The neutral button opens Bluetooth settings; coming back, even cancelled, must build a
        // new chooser instead of reusing the old one.
        pressDialog(DialogInterface.BUTTON_NEUTRAL);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame(first, dialog());
        shadowOf(dialog()).clickOnItem(0);
        pressDialog(DialogInterface.BUTTON_POSITIVE);

        click("Classic seat");
        // Cancelling the chooser logs that no device was chosen, yet the device picked earlier
        // still lets Process succeed.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(logged("You have not selected a Bluetooth device."));
        click("Process");
        assertTrue(logged("Executing succeed."));
    }

    @Test
    public void classicSeatListComesBackAfterTheProcessIsRecreated() throws Exception {
        paired();
        click("Classic seat");
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // Writing the saved state through a Parcel and reading it back marshals the Bundle for
        // real, as after the process is killed.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // Here a device read back from a parcel has no name, which the list can't show: the
        // screen is only started, so that the dialog is made but not laid out.
        screen = Robolectric.buildActivity(TestActivity.class).create(parcel.readBundle(getClass().getClassLoader())).start();
        Object restored = screen.get().getSupportFragmentManager().findFragmentByTag("selectDeviceDialog");
        // The chooser fragment must come back with its device list, and the address survives even
        // though the name does not.
        assertEquals(ADDRESS, ((BluetoothDevice[]) field(restored, "pairedDevices"))[0].getAddress());
    }

    @Test
    public void classicSeatProcessSendsTheOrientationUntilOff() throws Exception {
        chooseClassicSeat();
        click("Process");
        waitFor(() -> "STATUS : ConnectedToMotionSeat".equals(ShadowToast.getTextOfLatestToast()));
        InputStream sink = classicSink(controller());

        rotate(30);
        // Pitch reaches the seat scaled by 10/90, so a 30 degree turn is expected as pitch 3.33
        // with roll 0.
        waitFor(() -> gradesLabel(10 * 30 / 90f, 0).equals(label(R.id.sample_text3)));
        byte[] frame = frame(sink);
        assertEquals((byte) 0xFE, frame[0]);
        assertEquals(gradesLabel(10 * 30 / 90f, 0), gradesLabel(frame));

        click("Process");
        // The first pause lets a frame already in flight arrive and be skipped; after the second,
        // any new byte would mean sending continued after Process was turned off.
        Thread.sleep(100);
        sink.skip(sink.available());
        Thread.sleep(200);
        assertEquals(0, sink.available());
    }

    @Test
    public void bleSeatChoice() {
        BluetoothDevice seat = device("CubeX BLE", ADDRESS);
        click("BLE seat");
        IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BleSelectDeviceDialog.class.getName(), select.intent.getComponent().getClassName());

        BleSelectDeviceDialog list = Robolectric.buildActivity(BleSelectDeviceDialog.class, select.intent).setup().get();
        idle();
        // The seat is reported twice: the list must keep one entry for it, shown by name, and show
        // the nameless device by its address.
        scanFinds(seat, adapter.getRemoteDevice("66:77:88:99:AA:BB"), seat);
        ListView devices = list.findViewById(R.id.new_devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("CubeX BLE", devices.getAdapter().getItem(0));
        assertEquals("66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
        shadowOf(devices).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The chooser's result intent is handed to the main activity by hand, as the system would
        // do.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        click("Process");
        assertTrue(logged("Executing succeed."));
        click("Process");

        enableOnRequest("BLE seat");
        select = shadowOf(activity).getNextStartedActivityForResult();
        list = Robolectric.buildActivity(BleSelectDeviceDialog.class, select.intent).setup().get();
        // Cancelling the device list finishes it with RESULT_CANCELED and no data.
        list.findViewById(R.id.btn_cancel).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void bleSeatProcessConnectsSendsFramesAndDisconnects() throws Exception {
        BluetoothDevice seat = device("CubeX BLE", ADDRESS);
        click("BLE seat");
        // The device is delivered in EXTRA_DEVICE, skipping the list activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, seat));
        click("Process");
        scanFinds(seat);
        BluetoothGattCharacteristic serial = serialCharacteristic(SERIAL);
        final BluetoothGatt gatt = accept(seat, serial);
        // The seat's "confirm" reply must be answered with the single byte 0xFD, and only its "ok"
        // counts as connected.
        send(gatt, serial, "confirm");
        assertArrayEquals(new byte[]{(byte) 0xFD}, shadowOf(gatt).getLatestWrittenBytes());
        send(gatt, serial, "ok");
        idle();
        assertEquals("STATUS : ConnectedToMotionSeat", ShadowToast.getTextOfLatestToast());

        rotate(30);
        waitFor(() -> gradesLabel(10 * 30 / 90f, 0).equals(label(R.id.sample_text3)));
        // Once connected, orientation frames with the 0xFE header go out over the serial
        // characteristic.
        assertEquals((byte) 0xFE, shadowOf(gatt).getLatestWrittenBytes()[0]);

        click("Process");
        assertEquals("STATUS : DisconnectedFromMotionSeat", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void recordWritesOneSyncPerSampleToTheNextFreeFile() throws Exception {
        click("Record");
        assertEquals("4D Script Recording Start!", ShadowToast.getTextOfLatestToast());
        rotate(30);
        rotate(-20);
        click("Record");
        assertEquals("4D Script Recording Exit!", ShadowToast.getTextOfLatestToast());

        String script = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "data1.cxd").toPath()), "UTF-8");
        // Yaw, pitch and roll channels are declared once each, and each of the two samples adds
        // one SYNC.
        assertEquals(3, script.split("<CHANNEL ").length - 1);
        assertTrue(script.contains("NAME=\"YAW0\"") && script.contains("NAME=\"PITCH0\"") && script.contains("NAME=\"ROLL0\""));
        assertEquals(2, script.split("<SYNC ").length - 1);
        String[] pitches = script.split("<VALUE KIND=\"PITCH0\">");
        // Splitting on the pitch tag gives the preamble plus one piece per sample, each starting
        // with its number.
        assertEquals(3, pitches.length);
        assertEquals(30, Float.parseFloat(pitches[1].split("<")[0]), 0.01);
        assertEquals(-20, Float.parseFloat(pitches[2].split("<")[0]), 0.01);
        assertTrue(script.trim().endsWith("</DATA>"));

        click("Record");
        // data1.cxd now exists, so a second recording must go to data2.cxd.
        click("Record");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data2.cxd").exists());
    }

    @Test
    public void rollPushesPlusTenThenMinusTen() throws Exception {
        chooseClassicSeat();
        click("Process");
        click("Roll");
        // Roll toggled on pushes +10 degrees, scaled by 10/180, so about 0.556; toggled off it
        // pushes -10.
        waitFor(() -> gradesLabel(0, 10 * 10 / 180f).equals(label(R.id.sample_text3)));
        click("Roll");
        waitFor(() -> gradesLabel(0, 10 * -10 / 180f).equals(label(R.id.sample_text3)));
    }
}
