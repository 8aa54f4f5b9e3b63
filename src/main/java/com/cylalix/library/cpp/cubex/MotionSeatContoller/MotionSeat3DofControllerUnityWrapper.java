/*
 * Exposes MotionSeat3DofController to Unity. The constructor hands the current Unity activity to
 * GlobalUse, creates the controller and registers this object as both its status callback and its
 * update callback. Control and input calls are passed on unchanged, apart from logging and turning
 * an int into a ControlMode. Callbacks are turned into strings and sent with
 * UnityPlayer.UnitySendMessage to the named method on the named GameObject; an empty method name
 * turns that message off.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public final class MotionSeat3DofControllerUnityWrapper implements MotionSeat3DofController.StatusCallback, MotionSeat3DofController.UpdateCallback {

    private MotionSeat3DofController controller;

    private String unityObjectName;
    private String unityStatusCallbackName;
    private String unityUpdateCallbackName;
    private String unityUpdate2CallbackName;

    public MotionSeat3DofControllerUnityWrapper(boolean isClassicVersion, String motionSeatAddress,
                                                String objectName, String statusCallbackName, String updateCallbackName, String update2CallbackName) {
        // Set before the controller is created, so the BLE path can build its utility with this
        // activity.
        GlobalUse.instance().setGlobalContext(UnityPlayer.currentActivity);
        controller = MotionSeat3DofController.create(isClassicVersion, motionSeatAddress);
        controller.setStatusCallback(this);
        controller.setUpdateCallback(this);

        unityObjectName = objectName;
        unityStatusCallbackName = statusCallbackName;
        unityUpdateCallbackName = updateCallbackName;
        unityUpdate2CallbackName = update2CallbackName;
    }

    public boolean execute() throws InterruptedException {
        return controller.execute();
    }

    public boolean cancel() {
        return controller.cancel();
    }

    public void setMetricUnits(float metricUnits) {
        controller.setMetricUnits(metricUnits);
    }

    /**
     * 0 selects Degree and 1 selects Grade; any other value becomes None, which stops all frames
     * and updates.
     */
    public void setControlMode(int controlMode) {
        controller.setControlMode(MotionSeat3DofController.ControlMode.fromValue(controlMode));
    }

    public void setClipAndShake(float clipAndShake) {
        controller.setClipAndShake(clipAndShake);
    }

    public void inputMotionValue(float coordinatesValueX, float coordinatesValueY, float coordinatesValueZ,
                                 float angularValueX, float angularValueY, float angularValueZ) {
        // Only the angular values are logged.
        Log.d("Ncube CubeX", String.format(Locale.US, "X: %8.3f, Y: %8.3f, Z: %8.3f", angularValueX, angularValueY, angularValueZ));

        controller.inputMotionValue(coordinatesValueX, coordinatesValueY, coordinatesValueZ,
                angularValueX, angularValueY, angularValueZ);
    }

    public void inputGradeValue(byte gradeValue_Front, byte gradeValue_LeftRear, byte gradeValue_RightRear) {
        // Masking with 0xFF logs the bytes as unsigned values: -56 prints as 200.
        Log.d("Ncube CubeX", String.format(Locale.US, "FRONT: %3d, LEFT-REAR: %3d, RIGHT-REAR: %3d",
                gradeValue_Front & 0xFF, gradeValue_LeftRear & 0xFF, gradeValue_RightRear & 0xFF));

        controller.inputGradeValue(gradeValue_Front, gradeValue_LeftRear, gradeValue_RightRear);
    }

    @Override
    public void onStatus(MotionSeat3DofController.Status status) {
        if (!unityStatusCallbackName.isEmpty()) {
            // Sends the enum constant's name, e.g. "ConnectedToMotionSeat".
            UnityPlayer.UnitySendMessage(unityObjectName, unityStatusCallbackName, status.name());
        }
    }

    @Override
    public void onUpdate(byte gradeFront, byte gradeLeftRear, byte gradeRightRear) {
        // Sends the three bytes as unsigned values separated by slashes: bytes -56, 0 and 100 give
        // "200/0/100".
        String updateMessage = "";
        updateMessage += (gradeFront & 0xFF) + "/";
        updateMessage += (gradeLeftRear & 0xFF) + "/";
        updateMessage += (gradeRightRear & 0xFF);

        if (!unityUpdateCallbackName.isEmpty()) {
            UnityPlayer.UnitySendMessage(unityObjectName, unityUpdateCallbackName, updateMessage);
        }
    }

    @Override
    public void onUpdate2(float dofPitch, float dofRoll) {
        // Uses Java's float-to-string conversion: a pitch of 1.5 and a roll of -2 give "1.5/-2.0".
        String updateMessage = "";
        updateMessage += dofPitch + "/";
        updateMessage += dofRoll;

        if (!unityUpdate2CallbackName.isEmpty()) {
            UnityPlayer.UnitySendMessage(unityObjectName, unityUpdate2CallbackName, updateMessage);
        }
    }
}
