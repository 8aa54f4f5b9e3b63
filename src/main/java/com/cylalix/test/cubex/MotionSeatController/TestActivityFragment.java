/*
 * Drives a three-axis motion seat from the phone's orientation, and can also record that
 * orientation to an XML script file. The user connects over classic Bluetooth, picking from a
 * paired-device dialog by address, or over BLE, picking in a selection activity by name. Either
 * path replaces the single controller and registers this fragment as its status and update
 * callback. Rotation-vector events, registered between onResume and onPause, become Euler degrees
 * that are sent to the controller, shown on screen and, while recording, appended as SYNC
 * elements. onRecord opens and closes the file, and it and the sensor handler share stream and
 * serializer under writerLock.
 */
package com.cylalix.test.cubex.MotionSeatController;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.GlobalUse;
import com.cylalix.library.cpp.cubex.MotionSeatContoller.MotionSeat3DofController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public final class TestActivityFragment extends Fragment implements ClassicSelectDeviceDialog.ISelectDeviceListener, MotionSeat3DofController.StatusCallback, MotionSeat3DofController.UpdateCallback, SensorEventListener {
    /**
     * Log tag used by every Log call in this fragment.
     */
    private final String tag = "Ncube Motion Seat";

    private BluetoothAdapter bluetoothAdapter;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor gyroscopeSensor;
    private Sensor rotationVectorSensor;
    /**
     * Current seat connection: null until a device is chosen, then cancelled and replaced each
     * time another device is picked.
     */
    private MotionSeat3DofController controller;
    /**
     * Wall-clock time when recording began; each SYNC START attribute is measured from it in
     * milliseconds.
     */
    private long writerStartMs;
    /**
     * Non-null only while a recording file is open. Stopping sets it back to null but leaves
     * serializer set, so the sensor handler's check on both stops further writes.
     */
    private OutputStream stream;
    private XmlSerializer serializer;
    /**
     * Guards stream, serializer and writerStartMs so that opening or finishing the file never
     * interleaves with writing a sample.
     */
    private final Object writerLock = new Object();

    public TestActivityFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sensors are only looked up here; registration happens in onResume, which runs after the
        // view is created.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three sensors are registered at game rate, but only rotation-vector events produce
        // any output in onSensorChanged.
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause stops seat input and recorded samples while the fragment is not
        // in the foreground.
        sensorManager.unregisterListener(this, accelerometerSensor);
        sensorManager.unregisterListener(this, gyroscopeSensor);
        sensorManager.unregisterListener(this, rotationVectorSensor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here ends the seat connection along with the fragment.
        if (controller != null)
            controller.cancel();
    }

    /**
     * These six handlers have empty bodies, so calling them has no effect.
     */
    public void onAccelerationX() {
    }

    public void onAccelerationY() {
    }

    public void onAccelerationZ() {
    }

    public void onAngularVelocityX() {
    }

    public void onAngularVelocityY() {
    }

    public void onAngularVelocityZ() {
    }

    /**
     * Classic path: with Bluetooth off, the system enable request is started and onActivityResult
     * shows the paired list on RESULT_OK. With it on, the list is shown at once. On hardware
     * without Bluetooth only a log line is written.
     */
    public void onClassicSeatConnect() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.v(tag, "Bluetooth is not supported on this hardware platform.");
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothIntent, BluetoothRequestResult.BluetoothClassicEnable.value());
        } else
            listPairedBluetoothDevices();
    }

    /**
     * Mirrors the classic path, but the device is chosen in BleSelectDeviceDialog, whose result
     * arrives in onActivityResult under BluetoothBleSelect.
     */
    public void onBleSeatConnect() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.v(tag, "Bluetooth is not supported on this hardware platform.");
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothIntent, BluetoothRequestResult.BluetoothBleEnable.value());
        } else {
            Intent intent = new Intent(getContext(), BleSelectDeviceDialog.class);
            startActivityForResult(intent, BluetoothRequestResult.BluetoothBleSelect.value());
        }
    }

    /**
     * Checked starts the controller and unchecked cancels it; the returned success flag is only
     * logged. Without a controller nothing happens.
     */
    public void onProcess(boolean checked) {
        if (controller != null) {
            try {
                boolean ret;
                if (checked)
                    ret = controller.execute();
                else
                    ret = controller.cancel();
                Log.v(tag, "Executing " + (ret ? "succeed." : "failed."));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void onRecord(boolean checked) {
        synchronized (writerLock) {
            try {
                if (checked) {
                    writerStartMs = System.currentTimeMillis();
                    int fileNumber = 1; String fileName;
                    // Takes the first unused name data1.cxd, data2.cxd and so on in the external
                    // storage root. For example, with data1 and data2 present, the loop opens
                    // data3.cxd.
                    for (stream = null; stream == null; fileNumber++) {
                        fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data" + fileNumber + ".cxd";
                        if (!new File(fileName).exists())
                            stream = new FileOutputStream(fileName, false);
                    }
                    serializer = Xml.newSerializer();
                    serializer.setOutput(stream, "UTF-8");
                    serializer.startDocument("UTF-8", null);
                    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    // The header declares three STREAM channels whose names are the KIND values
                    // written in each SYNC. BODY is left open so samples can be appended until
                    // recording stops.
                    serializer.startTag(null, "DATA");
                    {
                        serializer.startTag(null, "HEAD");
                        {
                            serializer.startTag(null, "CHANNEL");
                            serializer.attribute(null, "NAME", "YAW0");
                            serializer.attribute(null, "EFFECT", "YAW");
                            serializer.attribute(null, "ID", "0");
                            serializer.attribute(null, "TYPE", "STREAM");
                            serializer.endTag(null, "CHANNEL");
                            serializer.startTag(null, "CHANNEL");
                            serializer.attribute(null, "NAME", "PITCH0");
                            serializer.attribute(null, "EFFECT", "PITCH");
                            serializer.attribute(null, "ID", "0");
                            serializer.attribute(null, "TYPE", "STREAM");
                            serializer.endTag(null, "CHANNEL");
                            serializer.startTag(null, "CHANNEL");
                            serializer.attribute(null, "NAME", "ROLL0");
                            serializer.attribute(null, "EFFECT", "ROLL");
                            serializer.attribute(null, "ID", "0");
                            serializer.attribute(null, "TYPE", "STREAM");
                            serializer.endTag(null, "CHANNEL");
                        }
                        serializer.endTag(null, "HEAD");
                        serializer.startTag(null, "BODY");
                    }

                    GlobalUse.instance().showToastAndLog("4D Script Recording Start!", null, true, false);
                } else {
                    GlobalUse.instance().showToastAndLog("4D Script Recording Exit!", null, true, false);
                    // Closing BODY and DATA completes the document; the null check skips this when
                    // recording was never started.
                    if (serializer != null) {
                        {
                            serializer.endTag(null, "BODY");
                        }
                        serializer.endTag(null, "DATA");
                        serializer.endDocument();
                        serializer.flush();

                        stream.close();
                        stream = null;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a fixed +10 or -10 as the sixth motion value, with the other five at zero.
     */
    public void onRoll(boolean checked) {
        if (controller != null) {
            if (checked)
                controller.inputMotionValue(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, +10.0f);
            else
                controller.inputMotionValue(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -10.0f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are mapped back to BluetoothRequestResult so each step of the
        // enable-then-select flow continues where it left off.
        switch (BluetoothRequestResult.fromValue(requestCode)) {
            case BluetoothClassicEnable:
                if (resultCode == Activity.RESULT_OK)
                    listPairedBluetoothDevices();
                else
                    Log.v(tag, "Bluetooth is disabled.");
                break;
            case BluetoothBleEnable:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getContext(), BleSelectDeviceDialog.class);
                    startActivityForResult(intent, BluetoothRequestResult.BluetoothBleSelect.value());
                } else
                    Log.v(tag, "Bluetooth is disabled.");
                break;
            // Shows the paired list whatever the result code.
            case BluetoothSetting:
                listPairedBluetoothDevices();
                break;
            case BluetoothBleSelect:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    assert bundle != null;
                    BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // The old controller is cancelled before it is replaced, so only one seat
                        // connection stays active.
                        if (controller != null)
                            controller.cancel();
                        controller = null;
                        // BLE seats are created with false and the device name, while the classic
                        // path uses true and the address.
                        controller = MotionSeat3DofController.create(false, device.getName());
                        controller.setStatusCallback(this);
                        controller.setUpdateCallback(this);
                    }
                }
                break;
        }
    }

    private void listPairedBluetoothDevices() {
        // Query paired devices.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // The bonded set is copied into an array for the dialog, which reports the choice back
        // through onChoosingPairedDevice.
        ClassicSelectDeviceDialog selectDeviceDialog = ClassicSelectDeviceDialog.newInstance(pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]));
        selectDeviceDialog.setOnSelectDeviceListener(this);
        selectDeviceDialog.show(getFragmentManager(), "selectDeviceDialog");
    }

    @Override
    public void onChoosingPairedDevice(BluetoothDevice device) {
        // A null device means the dialog closed without a selection.
        if (device == null) {
            Log.v(tag, "You have not selected a Bluetooth device.");
        } else {
            if (controller != null)
                controller.cancel();
            controller = null;
            controller = MotionSeat3DofController.create(true, device.getAddress());
            controller.setStatusCallback(this);
            controller.setUpdateCallback(this);
        }
    }

    @Override
    public void onStatus(final MotionSeat3DofController.Status status) {
        // Posts to the UI thread, so the toast and log run there whichever thread the controller
        // reports from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "STATUS : " + status.toString();
                Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                Log.v(tag, text);
            }
        });
    }

    @Override
    public void onUpdate(final byte frontGrade, final byte leftRearGrade, final byte rightRearGrade) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each grade is masked with 0xff so it prints as unsigned 0 to 255; a byte of -1
                // shows as 255.
                String text = String.format(Locale.US, "Front:%3d, Left-Rear:%3d, Right-Rear:%3d", frontGrade&0xff, leftRearGrade&0xff, rightRearGrade&0xff);
                ((AppCompatTextView) getActivity().findViewById(R.id.sample_text3)).setText(text);
            }
        });
    }

    @Override
    public void onUpdate2(float pitchDegree, float rollDegree) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                break;
            case Sensor.TYPE_GYROSCOPE:
                break;
            case Sensor.TYPE_ROTATION_VECTOR: {
                // The rotation vector becomes a 3x3 rotation matrix. Remapping with AXIS_X and
                // AXIS_Y leaves the device axes unchanged, and getOrientation returns azimuth,
                // pitch and roll in radians at indices 0, 1 and 2.
                float[] orientationMatrix = new float[9];
                float[] rotationMatrix = new float[9];
                float[] orientationAngles = new float[3];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, orientationMatrix);
                SensorManager.getOrientation(orientationMatrix, orientationAngles);
                final float[] eulerDegreeAngles = new float[3];
                for (int i = 0; i < orientationAngles.length; i++) {
                    eulerDegreeAngles[i] = (float) Math.toDegrees(orientationAngles[i]);
                }
                if (controller != null) {
                    // The controller gets zeros for the first three values, then negated pitch,
                    // negated azimuth and roll, all in degrees.
                    controller.inputMotionValue(0.0f, 0.0f, 0.0f, -eulerDegreeAngles[1], -eulerDegreeAngles[0], eulerDegreeAngles[2]);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The on-screen text negates all three angles and labels azimuth as Yaw,
                        // so its yaw and roll signs differ from what is sent to the controller and
                        // recorded.
                        String text = String.format(Locale.US, "Pitch:%8.3f, Roll:%8.3f, Yaw:%8.3f", -eulerDegreeAngles[1], -eulerDegreeAngles[2], -eulerDegreeAngles[0]);
                        ((AppCompatTextView) getActivity().findViewById(R.id.sample_text)).setText(text);
                    }
                });

                // Samples are written only while a recording file is open. Flushing after every
                // SYNC keeps the file current up to the last sample.
                synchronized (writerLock) {
                    if (serializer != null && stream != null) {
                        try {
                            serializer.startTag(null, "SYNC");
                            long ms = System.currentTimeMillis();
                            // START is milliseconds since recording began; a sample 250 ms after
                            // onRecord(true) gets START="250".
                            serializer.attribute(null, "START", ""+(ms - writerStartMs));
                            serializer.startTag(null, "VALUE");
                            serializer.attribute(null, "KIND", "YAW0");
                            // Recorded yaw and roll keep the sensor sign, while pitch is negated
                            // to match the controller input.
                            serializer.text(""+eulerDegreeAngles[0]);
                            serializer.endTag(null, "VALUE");
                            serializer.startTag(null, "VALUE");
                            serializer.attribute(null, "KIND", "PITCH0");
                            serializer.text(""+(-eulerDegreeAngles[1]));
                            serializer.endTag(null, "VALUE");
                            serializer.startTag(null, "VALUE");
                            serializer.attribute(null, "KIND", "ROLL0");
                            serializer.text(""+eulerDegreeAngles[2]);
                            serializer.endTag(null, "VALUE");
                            serializer.endTag(null, "SYNC");
                            serializer.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Limits a pitch/roll pair so the combined tilt of the seat normal is at most 10 degrees,
     * returning results in the first element of each output array. The unit Z normal is rotated by
     * pitch about X and then roll about Y, and its tilt is the acos of the rotated Z component.
     */
    private static void setRestrict(float pitchDegree, float rollDegree, float[] restrictedPitchDegree, float[] restrictedRollDegree) {
        float[] pr = new float[16];
        android.opengl.Matrix.setIdentityM(pr, 0);
        android.opengl.Matrix.rotateM(pr, 0, pitchDegree, 1.0f, 0.0f, 0.0f);
        android.opengl.Matrix.rotateM(pr, 0, rollDegree, 0.0f, 1.0f, 0.0f);
        float[] normal_v = new float[]{0.0f, 0.0f, 1.0f, 0.0f};
        float[] result_normal_v = new float[4];
        android.opengl.Matrix.multiplyMV(result_normal_v, 0, pr, 0, normal_v, 0);
        float org_theta = (float) Math.acos(result_normal_v[2]);
        float re_theta = org_theta;
        float limit_theta = (float) Math.toRadians(10.0f);
        // Tilts up to 10 degrees pass through unchanged, which makes theta_delta zero; larger
        // tilts are cut back to 10 degrees.
        if (Math.abs(re_theta) > limit_theta) re_theta = Math.signum(re_theta) * limit_theta;
        float theta_delta = re_theta - org_theta;
        // This is cos(org_theta + theta_delta), which equals cos(re_theta), the Z component of
        // the clamped normal.
        float cos_re_theta = (float) (Math.cos(org_theta) * Math.cos(theta_delta) - Math.sin(org_theta) * Math.sin(theta_delta));
        float[] re_normal_v = new float[3];
        re_normal_v[2] = cos_re_theta;
        // The clamped normal keeps the original ratio of x to y and the sign of x. x and y are
        // scaled so the vector stays unit length, with x squared plus y squared equal to one minus
        // z squared.
        re_normal_v[0] = Math.signum(result_normal_v[0]) * (float) Math.sqrt((1.0f - re_normal_v[2] * re_normal_v[2]) / (1.0f + (result_normal_v[1] * result_normal_v[1]) / (result_normal_v[0]) / (result_normal_v[0])));
        re_normal_v[1] = (result_normal_v[1]) / (result_normal_v[0]) * re_normal_v[0];
        // Pitch and roll are recovered from the clamped normal. Example: pitch 0 and roll 20 give
        // the normal (0.342, 0, 0.940), a 20-degree tilt clamped to 10. That makes z = 0.985, x =
        // 0.174 and y = 0, so pitch stays 0 and roll becomes asin(0.174 / 0.985), about 10.15
        // degrees.
        float pitchRadian = (float) (Math.asin(-re_normal_v[1] / re_normal_v[2]));
        float rollRadian = (float) (Math.asin((re_normal_v[0] / re_normal_v[2]) / Math.cos(pitchRadian)));
        restrictedPitchDegree[0] = (float) Math.toDegrees(pitchRadian);
        restrictedRollDegree[0] = (float) Math.toDegrees(rollRadian);
    }
}
