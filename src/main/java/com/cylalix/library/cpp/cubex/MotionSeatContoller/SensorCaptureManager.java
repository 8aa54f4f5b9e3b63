/*
 * Relays readings from the accelerometer, orientation, magnetic-field and rotation-vector sensors
 * to one listener, with one callback per sensor type. Call initialize() after construction and
 * before startCapture() or stopCapture(), because both use the SensorManager and Sensor fields
 * that initialize() fills. While capture runs, the system delivers each event to onSensorChanged,
 * which sorts it by sensor type and forwards its values and timestamp.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorCaptureManager implements SensorEventListener {

    interface ISensorCaptureListener
    {
        void onAccelerometerSensorChanged(float[] values, long timestamp);
        void onOrientationSensorChanged(float[] values, long timestamp);
        void onMagneticSensorChanged(float[] values, long timestamp);
        void onRotationVectorSensorChanged(float[] values, long timestamp);
    }

    /**
     * Gives empty bodies for all four callbacks, so a caller can subclass it and override only the
     * sensors it cares about.
     */
    static class SimpleSensorCaptureListener implements ISensorCaptureListener {

        @Override public void onAccelerometerSensorChanged(float[] values, long timestamp){}
        @Override public void onOrientationSensorChanged(float[] values, long timestamp){}
        @Override public void onMagneticSensorChanged(float[] values, long timestamp){}
        @Override public void onRotationVectorSensorChanged(float[] values, long timestamp){}
    }

    /** Registered all needed SensorList Event Listener */
    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor orientationSensor;
    private Sensor magneticSensor;
    private Sensor rotationVectorSensor;

    /**
     * Stays null until setListener is called; while it is null, onSensorChanged drops every event.
     */
    private ISensorCaptureListener listener;

    SensorCaptureManager(Context context)
    {
        this.context = context;
        listener = null;
    }

    void setListener(ISensorCaptureListener listener)
    {
        this.listener = listener;
    }

    void initialize(){
        /**
         * Initialize sensor manager and sensor variable
         */
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * The same samplingPeriod is used to register all four sensors, so they share one requested
     * rate. Android takes either a SENSOR_DELAY_* constant or a period in microseconds here.
     */
    void startCapture(int samplingPeriod)
    {
        sensorManager.registerListener(this, accelerometerSensor, samplingPeriod);
        sensorManager.registerListener(this, orientationSensor, samplingPeriod);
        sensorManager.registerListener(this, magneticSensor, samplingPeriod);
        sensorManager.registerListener(this, rotationVectorSensor, samplingPeriod);
    }

    /**
     * Removes this listener from each of the four sensors, one at a time, so no further events
     * reach onSensorChanged.
     */
    void stopCapture()
    {
        sensorManager.unregisterListener(this, accelerometerSensor);
        sensorManager.unregisterListener(this, orientationSensor);
        sensorManager.unregisterListener(this, magneticSensor);
        sensorManager.unregisterListener(this, rotationVectorSensor);
    }

    /**
     * When SensorEvent occurred, this function called with data.
     * @param sensorEvent SensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(listener == null)
        {
            return;
        }
        // Each event matches at most one branch. An event from any other sensor type falls through
        // and is ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // SensorEvent.timestamp is in nanoseconds, so dividing by 1000 passes microseconds;
            // for example, 5,000,000 ns becomes 5,000.
            listener.onAccelerometerSensorChanged(sensorEvent.values, sensorEvent.timestamp / 1000);
        }
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            listener.onOrientationSensorChanged(sensorEvent.values, sensorEvent.timestamp / 1000);
        }
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            listener.onMagneticSensorChanged(sensorEvent.values, sensorEvent.timestamp / 1000);
        }
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            listener.onRotationVectorSensorChanged(sensorEvent.values, sensorEvent.timestamp / 1000);
        }
    }

    /**
     * Unused function
     *
     * @param sensor unused
     * @param i unused
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
