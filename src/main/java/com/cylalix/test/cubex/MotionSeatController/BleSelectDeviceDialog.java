/*
 * Lists BLE devices as a scan reports them and returns the one the user taps. onCreate sets a
 * canceled result first, then wires the list and the cancel button, and creates the ACSUtility
 * last. Scanning starts only when the utility calls utilReadyForUse. didFoundPort appends each
 * device to devices and its label to deviceNames in the same call, so both stay in step. A tap
 * returns the device at that position, and onDestroy closes the utility on every exit.
 */
package com.cylalix.test.cubex.MotionSeatController;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.ACSUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices that a scan finds and returns the tapped one under
 * BluetoothDevice.EXTRA_DEVICE. Cancel or back returns RESULT_CANCELED.
 */
public final class BleSelectDeviceDialog
        extends Activity
        implements ACSUtility.IACSUtilityCallback, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Index i here matches row i of deviceNames, because didFoundPort adds to both together;
     * onItemClick depends on that.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;
    private ACSUtility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set before anything else, so closing through the cancel button or back returns
        // RESULT_CANCELED with no further code.
        setResult(RESULT_CANCELED);

        deviceNames = new ArrayAdapter<>(this, R.layout.device_element, R.id.name);
        ListView deviceList = (ListView) findViewById(R.id.new_devices);
        deviceList.setAdapter(deviceNames);
        deviceList.setOnItemClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The activity is both the context and the callback target; no scan starts until
        // utilReadyForUse.
        utility = new ACSUtility(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether or not a device was chosen.
        utility.closeACSUtility();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position indexes devices directly, since each row and its device were
        // added in the same call.
        setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position)));
        finish();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void utilReadyForUse() {
        // Enumeration waits for the utility's ready signal, and results arrive through
        // didFoundPort.
        utility.enumAllPorts(10);
    }

    @Override
    public void didFoundPort(ACSUtility.blePort newPort) {
        // A device with no name is listed by its address.
        String name = newPort._device.getName();
        // The device goes in before its label so both lists keep the same length.
        devices.add(newPort._device);
        deviceNames.add(name == null || name.isEmpty() ? newPort._device.getAddress() : name);
    }

    /**
     * Nothing to do when enumeration ends, because the rows found so far stay listed.
     */
    @Override
    public void didFinishedEnumPorts() {
    }

    /**
     * This dialog opens no port, so the port and transfer callbacks from here on are left empty.
     */
    @Override
    public void didOpenPort(ACSUtility.blePort port, Boolean bSuccess) {
    }

    @Override
    public void didClosePort(ACSUtility.blePort port) {
    }

    @Override
    public void didPackageReceived(ACSUtility.blePort port, byte[] buffer) {
    }

    @Override
    public void didPackageSended(boolean bSuccess) {
    }

    @Override
    public void heartbeatDebug() {
    }
}
