/*
 * Shows paired Bluetooth devices by name in a single-choice dialog and reports the choice to a
 * listener. newInstance stores the array in the fragment arguments. onCreateDialog reads it back
 * and builds the list with Select, Cancel and Setting buttons. onClick turns the pressed button
 * and the checked row into a listener call, or opens the system Bluetooth settings. If no listener
 * has been set through setOnSelectDeviceListener, Select and Cancel only close the dialog.
 */
package com.cylalix.test.cubex.MotionSeatController;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Arrays;

public final class ClassicSelectDeviceDialog
        extends DialogFragment
        implements DialogInterface.OnClickListener
{
    private static final String pairedDevicesTag = "paired_devices";

    interface ISelectDeviceListener {
        public void onChoosingPairedDevice(BluetoothDevice device);
    }
    /**
     * Receives the chosen device, or null on Cancel. The field itself may be null.
     */
    private ISelectDeviceListener listener;

    /**
     * onClick indexes this array with the checked row, so its order must match the name array
     * built from it.
     */
    private BluetoothDevice[] pairedDevices = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects arguments set by newInstance. Without them getArguments() is null. Once the
        // arguments have been parceled, the array comes back as a plain Parcelable[], so it is
        // copied into a BluetoothDevice[].
        Parcelable[] devices = getArguments().getParcelableArray(pairedDevicesTag);
        pairedDevices = devices == null ? null : Arrays.copyOf(devices, devices.length, BluetoothDevice[].class);

        // If the arguments hold no array, the base DialogFragment dialog is returned, with no list
        // and no buttons.
        if (pairedDevices == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            String[] pairedDeviceNames = new String[pairedDevices.length];
            for (int i = 0; i < pairedDevices.length; i++) {
                pairedDeviceNames[i] = pairedDevices[i].getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("Choose device")
                    .setSingleChoiceItems(pairedDeviceNames, -1, null);

            builder.setPositiveButton("Select", this)
                    .setNegativeButton("Cancel", this)
                    .setNeutralButton("Setting", this);

            AlertDialog dialog = builder.create();

            return dialog;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialog aDialog = (AlertDialog) dialog;
        // This is read for every button but used only by Select. While no row is checked it is -1.
        int index = aDialog.getListView().getCheckedItemPosition();

        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                // Settings is started from the hosting activity with request code 2
                // (BluetoothSetting), so its result arrives in that activity's onActivityResult,
                // not here.
                getActivity().startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        , BluetoothRequestResult.BluetoothSetting.value());
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Select with no row checked ends without calling the listener.
                if (index >= 0) {
                    BluetoothDevice clickedDevice = pairedDevices[index];
                    if (listener != null) listener.onChoosingPairedDevice(clickedDevice);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel reports null so the listener can tell a dismissal apart from a choice.
                if (listener != null) listener.onChoosingPairedDevice(null);
                break;
        }
    }

    public void setOnSelectDeviceListener(ISelectDeviceListener listener)
    {
        this.listener = listener;
    }

    /**
     * Use this instead of the constructor. The array is kept in the arguments Bundle, which
     * survives recreation of the fragment, and onCreateDialog rebuilds the field from it.
     */
    public static ClassicSelectDeviceDialog newInstance(BluetoothDevice[] pairedDevices)
    {
        ClassicSelectDeviceDialog dialog = new ClassicSelectDeviceDialog();

        Bundle args = new Bundle();
        args.putParcelableArray(pairedDevicesTag, pairedDevices);
        dialog.setArguments(args);

        return dialog;
    }
}
