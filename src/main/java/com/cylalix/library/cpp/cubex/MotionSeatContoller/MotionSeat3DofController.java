/*
 * Drives a three-motor motion seat over Bluetooth Classic or BLE from samples fed in by the
 * caller. execute() tears down any earlier run and connects, through a MotionSeatClassicAsyncTask
 * or through an ACSUtility whose callbacks walk through scan, open and a "confirm"/"ok" handshake.
 * Once running, a ThreadTimer set to a 1000 / 30 ms interval calls updateTimer. Depending on
 * ControlMode, each tick either turns position and angle samples into acceleration and angular
 * velocity, filters them to pitch and roll and has Motor build a four-byte frame, or sends
 * caller-set grade bytes. Input setters and the tick share the samples under valueLock, and status
 * and sent frames go to the optional callbacks.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math.Motor;
import com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math.WashOutFilter;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

import org.rajawali3d.math.vector.Vector3;

public final class MotionSeat3DofController {

    /**
     * Reported through StatusCallback; the classic task's statuses and the BLE utility's events
     * are both mapped onto these values.
     */
    public enum Status {
        ConnectedToMotionSeat,
        DisconnectedFromMotionSeat,
        NotConnectedToMotionSeat,
        NotFoundMotionSeat,
        ErrorOfMotionSeat
    }

    public enum ControlMode {
        None(-1),
        Degree(0),
        Grade(1);

        private int value;

        private ControlMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps 0 to Degree and 1 to Grade; any other int, including -1, gives None, for which
         * updateTimer matches no case and each tick does nothing.
         */
        public static ControlMode fromValue(int value) {
            for (ControlMode e : ControlMode.values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return None;
        }
    }

    public interface StatusCallback {

        public void onStatus(Status status);
    }

    /**
     * onUpdate gets bytes 1 to 3 of each frame built; onUpdate2 gets the pitch and roll behind it
     * and is called only in Degree mode.
     */
    public interface UpdateCallback {

        public void onUpdate(byte gradeFront, byte gradeLeftRear, byte gradeRightRear);

        public void onUpdate2(float dofPitch, float dofRoll);
    }

    /**
     * Fixed at creation: true uses the classic async task, false the BLE utility.
     */
    private boolean isClassicVersion;
    /**
     * Matched as a substring of the device name, and on the classic path also compared with the
     * hardware address.
     */
    private String motionSeatAddress;

    /**
     * Set by createAndExecute on the classic path and nulled by cancel().
     */
    private MotionSeatClassicAsyncTask motionSeatClassicTask;
    /**
     * Translates each classic task status to the matching public Status; a value with no case here
     * is not reported.
     */
    private MotionSeatClassicAsyncTask.IStatusListener motionSeatClassicTaskStatus = new MotionSeatClassicAsyncTask.IStatusListener() {
        @Override
        public void onStatus(MotionSeatClassicAsyncTask.Status _status) {
            switch (_status) {
                case Connected:
                    if (statusCallback != null) {
                        statusCallback.onStatus(Status.ConnectedToMotionSeat);
                    }
                    break;
                case Disconnected:
                    if (statusCallback != null) {
                        statusCallback.onStatus(Status.DisconnectedFromMotionSeat);
                    }
                    break;
                case NotConnected:
                    if (statusCallback != null) {
                        statusCallback.onStatus(Status.NotConnectedToMotionSeat);
                    }
                    break;
                case Error:
                    if (statusCallback != null) {
                        statusCallback.onStatus(Status.ErrorOfMotionSeat);
                    }
                    break;
            }
        }
    };

    private MotionSeatClassicAsyncTask.IDataReceiveListener motionSeatClassicTaskDataReceive = new MotionSeatClassicAsyncTask.IDataReceiveListener() {
        @Override
        public void onDataReceive(final byte[] _data) {
        }
    };

    /**
     * Built by createAndExecute on the BLE path; cancel() or didClosePort closes it and sets it to
     * null.
     */
    private ACSUtility motionSeatBleUtility;
    /**
     * Drives the BLE sequence: utility ready, scan, open the first port whose name contains
     * motionSeatAddress, then the seat's text handshake starts the timer.
     */
    private ACSUtility.IACSUtilityCallback motionSeatBleUtilityCallback = new ACSUtility.IACSUtilityCallback() {
        @Override
        public void utilReadyForUse() {
            // Cleared so that a device from an earlier run cannot hide a failed scan in
            // didFinishedEnumPorts.
            motionSeatDevice = null;

            motionSeatBleUtility.enumAllPorts(10);
        }

        @Override
        public void didFinishedEnumPorts() {
            // Only a scan that never matched, which leaves motionSeatDevice null, reports
            // NotFoundMotionSeat.
            if (motionSeatDevice == null) {
                if (statusCallback != null) {
                    statusCallback.onStatus(Status.NotFoundMotionSeat);
                }
            }
        }

        @Override
        public void didFoundPort(ACSUtility.blePort _newPort) {
            String deviceName = _newPort._device.getName();
            if (deviceName == null || deviceName.isEmpty()) {
                return;
            }

            // Unlike the classic path, BLE matches on the name only, not on the hardware address.
            boolean found = deviceName.contains(motionSeatAddress);
            if (found) {
                // Scanning is stopped at the first match, before the port is opened.
                motionSeatBleUtility.stopEnum();

                motionSeatDevice = _newPort._device;

                motionSeatBleUtility.openPort(_newPort);
            }
        }

        @Override
        public void didOpenPort(ACSUtility.blePort _port, Boolean _bSuccess) {
            // A successful open reports nothing here; ConnectedToMotionSeat waits for the seat's
            // "ok".
            if (!_bSuccess) {
                if (statusCallback != null) {
                    statusCallback.onStatus(Status.NotConnectedToMotionSeat);
                }
            }
        }

        @Override
        public void didClosePort(ACSUtility.blePort _port) {
            // cancel() sets isCancelled before it closes the port, so a close the caller asked for
            // tears everything down here.
            if (isCancelled) {
                // Cancel
                stopTimer();
                motionSeatBleUtility.closeACSUtility();
                motionSeatBleUtility = null;

                if (statusCallback != null) {
                    statusCallback.onStatus(Status.DisconnectedFromMotionSeat);
                }
            } else {
                // Any close not asked for by cancel() reconnects: execute() cancels, which resets
                // all samples, and builds a new utility that scans again.
                try {
                    execute();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void didPackageReceived(ACSUtility.blePort _port, byte[] _buffer) {
            // The bytes are decoded with the platform default charset and trimmed, then compared
            // without regard to case.
            String sentense = (new String(_buffer)).trim();
            Log.d("Ncube", "received: " + sentense);

            if (sentense.equalsIgnoreCase("confirm")) {
                // The seat's "confirm" is answered with the single byte -3.
                motionSeatBleUtility.writePort(new byte[]{-3});

            } else if (sentense.equalsIgnoreCase("ok")) {
                // The timer starts only on "ok", so on BLE no frames are built before the
                // handshake ends.
                startTimer();

                if (statusCallback != null) {
                    statusCallback.onStatus(Status.ConnectedToMotionSeat);
                }
            }
        }

        @Override
        public void didPackageSended(boolean _bSuccess) {
            // A failed write is reported as ErrorOfMotionSeat; the timer keeps running.
            if (!_bSuccess) {
                if (statusCallback != null) {
                    statusCallback.onStatus(Status.ErrorOfMotionSeat);
                }
            }
        }

        @Override
        public void heartbeatDebug() {
        }
    };

    private StatusCallback statusCallback;
    public void setStatusCallback(final StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }
    private UpdateCallback updateCallback;
    public void setUpdateCallback(final UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    /**
     * Acts only on notifications from the timer now stored in motionSeatUpdateTimer; once
     * stopTimer nulls that field, the equals check fails for the old timer.
     */
    private Observer motionSeatUpdateTimerObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable.equals(motionSeatUpdateTimer)) {
                updateTimer();
            }
        }
    };
    /**
     * Null while no run is ticking; startTimer replaces it with a new timer each time.
     */
    private ThreadTimer motionSeatUpdateTimer = null;
    /**
     * The tick rate, which is also the factor for every sample difference in updateTimer.
     */
    private float framesPerSecondToUpdate = 30;

    /**
     * Guards metricUnits, clipAndShake, the sample vectors and gradeValue between the input
     * setters, the timer tick and initializeValues.
     */
    private final Object valueLock = new Object();
    private float metricUnits;
    private ControlMode controlMode = ControlMode.Degree;
    private float clipAndShake = 0;
    /**
     * The _1 suffix marks the previous tick's sample and _2 the one before it; NaN in any of them
     * means there are not yet enough samples.
     */
    private Vector3 coordinatesValue, coordinatesValue_1, coordinatesValue_2;
    private Vector3 velocityValue, velocityValue_1;
    private Vector3 accelerationValue;
    private Vector3 angularValue, angularValue_1;
    private Vector3 angularVelocityValue;
    /**
     * Grade-mode bytes held as doubles; a byte such as -56 stored here casts back to the same byte
     * -56 when the frame is built.
     */
    private Vector3 gradeValue;
    private WashOutFilter washOutFilter;

    /**
     * True from cancel() until createAndExecute() runs; didClosePort reads it to choose between
     * teardown and reconnect.
     */
    private boolean isCancelled;

    /**
     * The device being connected: set by the bonded-device search on classic and by didFoundPort
     * on BLE.
     */
    private BluetoothDevice motionSeatDevice;

    /**
     * The WashOutFilter is built once here; initializeValues and cancel() never replace it.
     */
    private MotionSeat3DofController() {
        initializeValues();

        washOutFilter = new WashOutFilter();

        isCancelled = false;
    }

    private MotionSeat3DofController(boolean isClassicVersion, String motionSeatAddress) {
        this();

        this.isClassicVersion = isClassicVersion;
        this.motionSeatAddress = motionSeatAddress;
    }

    /**
     * The only way to build a controller; the transport and the address are fixed from here on.
     */
    public static MotionSeat3DofController create(boolean isClassicVersion, String motionSeatAddress) {
        return new MotionSeat3DofController(isClassicVersion, motionSeatAddress);
    }

    /**
     * Always cancels first, so any running connection and the timer are torn down and all samples
     * reset. Classic connects to the first bonded device whose name contains motionSeatAddress,
     * or whose address is motionSeatAddress, and returns false if none does. BLE needs API 18
     * (JELLY_BEAN_MR2) or later, otherwise it returns false. A true result on BLE only means
     * scanning began.
     */
    public boolean execute() throws InterruptedException {
        // cancel() returns true in every case, so this branch is always taken.
        if (cancel()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (isClassicVersion) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    // A bonded device with no name is skipped before either test, so it cannot
                    // match by address alone.
                    if (deviceName == null || deviceName.isEmpty()) {
                        continue;
                    }

                    boolean found = deviceName.contains(motionSeatAddress) || device.getAddress().equals(motionSeatAddress);
                    if (found) {
                        motionSeatDevice = device;

                        createAndExecute();
                        return true;
                    }
                }
            } else {
                // Here the utility is only built; scanning starts when its utilReadyForUse
                // callback arrives.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    createAndExecute();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops the timer, marks the run cancelled, closes the transport and resets every sample. The
     * reset also sets metricUnits back to 1 and clipAndShake to 0, so callers need to set them
     * again after each execute().
     */
    public boolean cancel() {
        stopTimer();

        // Set before closePort so that didClosePort tears down instead of calling execute() again.
        isCancelled = true;
        if (isClassicVersion) {
            if (motionSeatClassicTask != null) {
                motionSeatClassicTask.cancel(true);
            }
            motionSeatClassicTask = null;
        } else {
            if (motionSeatBleUtility != null) {
                motionSeatBleUtility.closePort();
            }
            // didClosePort releases the utility only when a port was open; a scan, or a port that
            // is closed already, is released here, before execute() makes a new utility.
            if (motionSeatBleUtility != null) {
                motionSeatBleUtility.closeACSUtility();
                motionSeatBleUtility = null;
            }
        }

        // Initialize values
        initializeValues();

        return true;
    }

    /**
     * Scales the acceleration only, not the angular velocity; every cancel() and execute() resets
     * it to 1.
     */
    public void setMetricUnits(float metricUnits) {
        synchronized (valueLock) {
            this.metricUnits = metricUnits;
        }
    }

    /**
     * Stored as a magnitude, so -2 and 2 act the same; 0 turns clipAndShake off in updateTimer.
     */
    public void setClipAndShake(float clipAndShake) {
        synchronized (valueLock) {
            this.clipAndShake = Math.abs(clipAndShake);
        }
    }

    /**
     * Overwrites the current sample, so only the last call before a tick is used; without a new
     * call the tick reuses the same sample and the velocity comes out zero.
     */
    public void inputMotionValue(float coordinatesValueX, float coordinatesValueY, float coordinatesValueZ,
                                 float angularValueX, float angularValueY, float angularValueZ) {
        synchronized (valueLock) {
            coordinatesValue.setAll(coordinatesValueX, coordinatesValueY, coordinatesValueZ);
            angularValue.setAll(angularValueX, angularValueY, angularValueZ);
        }
    }

    /**
     * Read only in Grade mode; ticks in Degree mode ignore it.
     */
    public void inputGradeValue(byte gradeValueFront, byte gradeValueLeftRear, byte gradeValueRightRear) {
        synchronized (valueLock) {
            gradeValue.setAll(gradeValueFront, gradeValueLeftRear, gradeValueRightRear);
        }
    }

    public ControlMode getControlMode() {
        return controlMode;
    }

    /**
     * Read on every tick, so a change applies from the next tick; cancel() does not reset it.
     */
    public void setControlMode(ControlMode controlMode) {
        this.controlMode = controlMode;
    }

    // Internal values

    private void initializeValues() {
        synchronized (valueLock) {
            metricUnits = 1;
            clipAndShake = 0;

            // NaN marks a missing sample. After a reset, the first tick with input only fills _1
            // and the second fills _2, so the third tick is the first to compute and send a frame.
            Vector3 vector3WithNaN = new Vector3(Float.NaN);
            // Each field gets its own clone because later steps change them in place with setAll.
            coordinatesValue = vector3WithNaN.clone();
            coordinatesValue_1 = vector3WithNaN.clone();
            coordinatesValue_2 = vector3WithNaN.clone();
            velocityValue = vector3WithNaN.clone();
            velocityValue_1 = vector3WithNaN.clone();
            accelerationValue = vector3WithNaN.clone();
            angularValue = vector3WithNaN.clone();
            angularValue_1 = vector3WithNaN.clone();
            angularVelocityValue = vector3WithNaN.clone();

            // Only bytes 1 to 3 of the default frame become the starting grade; byte 0 is not
            // kept.
            byte[] frameBuffer = new byte[4];
            Motor.getDefaultGradeOfSeat(frameBuffer);

            gradeValue = new Vector3(frameBuffer[1], frameBuffer[2], frameBuffer[3]);
        }
    }

    /**
     * Both branches end with isCancelled false, so a later port close counts as unexpected and
     * triggers a reconnect.
     */
    private void createAndExecute() {
        if (isClassicVersion) {
            motionSeatClassicTask = new MotionSeatClassicAsyncTask();
            motionSeatClassicTask.setOnStatusListener(motionSeatClassicTaskStatus);
            motionSeatClassicTask.setOnDataReceiveListener(motionSeatClassicTaskDataReceive);
            motionSeatClassicTask.execute(motionSeatDevice);

            // Classic starts ticking as soon as the task is launched, without waiting for a
            // Connected status.
            startTimer();
        } else {
            // Uses the Context stored through GlobalUse.setGlobalContext, which the Unity wrapper
            // sets in its constructor.
            motionSeatBleUtility = new ACSUtility(GlobalUse.instance().getGlobalContext(), motionSeatBleUtilityCallback);
        }

        isCancelled = false;
    }

    private void startTimer() {
        // Stopping first keeps at most one timer observed by this controller.
        stopTimer();
        motionSeatUpdateTimer = new ThreadTimer();
        motionSeatUpdateTimer.addObserver(motionSeatUpdateTimerObserver);
        motionSeatUpdateTimer.delayedMs = 0;
        // 1000 / 30 gives about 33.3 ms between ticks.
        motionSeatUpdateTimer.intervalMs = 1000 / framesPerSecondToUpdate;
        motionSeatUpdateTimer.start();
    }

    private void stopTimer() {
        if (motionSeatUpdateTimer != null) {
            // The observer is removed before the timer stops and the field is nulled afterwards,
            // so a late notification from this timer is ignored.
            motionSeatUpdateTimer.deleteObserver(motionSeatUpdateTimerObserver);
            motionSeatUpdateTimer.stop();
        }
        motionSeatUpdateTimer = null;
    }

    private void updateTimer() {
        switch (controlMode) {
            case Degree: {
                // One-element arrays serve as out parameters for the filter and for clipAndShake.
                float[] dofPitch = new float[1];
                float[] dofRoll = new float[1];
                synchronized (valueLock) {
                    // While any sample is still NaN (its squared length is then NaN), the tick only
                    // shifts the samples and ends before anything is computed or sent.
                    if (Double.isNaN(coordinatesValue.length2()) || Double.isNaN(coordinatesValue_1.length2()) ||
                            Double.isNaN(coordinatesValue_2.length2()) || Double.isNaN(angularValue.length2()) ||
                            Double.isNaN(angularValue_1.length2())) {
                        coordinatesValue_2.setAll(coordinatesValue_1);
                        coordinatesValue_1.setAll(coordinatesValue);
                        angularValue_1.setAll(angularValue);
                        return;
                    }

                    // Each difference of consecutive samples is multiplied by 30, the ticks per
                    // second. For example, positions 0.9 then 1.2 give 0.3 * 30 = 9. Acceleration
                    // applies the same step to the two velocity values and is then scaled by
                    // metricUnits.
                    velocityValue.subtractAndSet(coordinatesValue, coordinatesValue_1).multiply(framesPerSecondToUpdate);
                    velocityValue_1.subtractAndSet(coordinatesValue_1, coordinatesValue_2).multiply(framesPerSecondToUpdate);
                    accelerationValue.subtractAndSet(velocityValue, velocityValue_1).multiply(framesPerSecondToUpdate);
                    accelerationValue.multiply(metricUnits);
                    angularVelocityValue.subtractAndSet(angularValue, angularValue_1).multiply(framesPerSecondToUpdate);

                    // Shift the previous coordinate and angle samples, once this tick has used them
                    coordinatesValue_2.setAll(coordinatesValue_1);
                    coordinatesValue_1.setAll(coordinatesValue);
                    angularValue_1.setAll(angularValue);

                    // Process Washout Filter
                    // Only x and z of the angular sample reach the filter. The results come back in
                    // the one-element arrays.
                    washOutFilter.process((float) accelerationValue.x, (float) accelerationValue.y, (float) accelerationValue.z, (float) angularValue.x, (float) angularValue.z, dofPitch, dofRoll);
                }
                // Runs after the lock is released, on the filter's pitch and roll, and writes the
                // changed values back into the same arrays.
                if (clipAndShake > 0) {
                    clipAndShake(dofPitch[0], dofRoll[0], dofPitch, dofRoll);
                }

                // Motor fills the four-byte frame from pitch and roll; bytes 1 to 3 are the values
                // reported to onUpdate.
                byte[] frameBuffer = new byte[4];
                Motor.getGradeOfSeat(frameBuffer, dofPitch[0], dofRoll[0], true);

                // When the transport field is null the frame is not sent, but the callbacks below
                // still run.
                if (isClassicVersion) {
                    if (motionSeatClassicTask != null) {
                        motionSeatClassicTask.sendBuffer(frameBuffer);
                    }
                } else {
                    if (motionSeatBleUtility != null) {
                        motionSeatBleUtility.writePort(frameBuffer);
                    }
                }

                if (updateCallback != null) {
                    updateCallback.onUpdate(frameBuffer[1], frameBuffer[2], frameBuffer[3]);
                    updateCallback.onUpdate2(dofPitch[0], dofRoll[0]);
                }
            }
            break;

            case Grade: {
                byte[] frameBuffer = new byte[4];
                // Starting from the default frame keeps its byte 0, while the caller's grade bytes
                // replace bytes 1 to 3.
                Motor.getDefaultGradeOfSeat(frameBuffer);

                frameBuffer[1] = (byte) gradeValue.x;
                frameBuffer[2] = (byte) gradeValue.y;
                frameBuffer[3] = (byte) gradeValue.z;

                if (isClassicVersion) {
                    if (motionSeatClassicTask != null) {
                        motionSeatClassicTask.sendBuffer(frameBuffer);
                    }
                } else {
                    if (motionSeatBleUtility != null) {
                        motionSeatBleUtility.writePort(frameBuffer);
                    }
                }

                // Grade mode has no pitch or roll, so onUpdate2 is not called.
                if (updateCallback != null) {
                    updateCallback.onUpdate(frameBuffer[1], frameBuffer[2], frameBuffer[3]);
                }
            }
            break;
        }
    }

    /**
     * Clamps each angle to a magnitude of platformDegreeRange minus clipAndShake, then adds the
     * offset round(r * 2c) - c, with r in [0, 1). With clipAndShake 2 the offset is one of -2, -1,
     * 0, 1 or 2; if the range were 12, a pitch of 15 would clip to 10 and then become a value from
     * 8 to 12.
     */
    private void clipAndShake(float dofPitch_in, float dofRoll_in, float[] dofPitch_out, float[] dofRoll_out) {
        Random rand = new Random();

        // signum keeps the direction, so in the same case -15 clips to -10.
        dofPitch_in = Math.abs(dofPitch_in) > Motor.platformDegreeRange - clipAndShake ? Math.signum(dofPitch_in) * (Motor.platformDegreeRange - clipAndShake) : dofPitch_in;
        dofPitch_in = dofPitch_in + Math.round(rand.nextFloat() * 2 * clipAndShake) - clipAndShake;
        dofPitch_out[0] = dofPitch_in;

        dofRoll_in = Math.abs(dofRoll_in) > Motor.platformDegreeRange - clipAndShake ? Math.signum(dofRoll_in) * (Motor.platformDegreeRange - clipAndShake) : dofRoll_in;
        dofRoll_in = dofRoll_in + Math.round(rand.nextFloat() * 2 * clipAndShake) - clipAndShake;
        dofRoll_out[0] = dofRoll_in;
    }
}
