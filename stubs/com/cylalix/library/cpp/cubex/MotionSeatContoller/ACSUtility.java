package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement for the outside BLE serial library ACSUtility, which can't be had here: a small
 * working version over Android's BLE API with only the members its callers use. A port is a BLE
 * device; it talks through its first characteristic that can both notify and be written.
 */
public final class ACSUtility {

    public interface IACSUtilityCallback {
        void utilReadyForUse();

        void didFinishedEnumPorts();

        void didFoundPort(blePort newPort);

        void didOpenPort(blePort port, Boolean bSuccess);

        void didClosePort(blePort port);

        void didPackageReceived(blePort port, byte[] buffer);

        void didPackageSended(boolean bSuccess);

        void heartbeatDebug();
    }

    public static final class blePort {
        public final BluetoothDevice _device;

        blePort(BluetoothDevice device) {
            _device = device;
        }
    }

    /** The standard Client Characteristic Configuration descriptor, which turns notifications on. */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final IACSUtilityCallback callback;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> foundAddresses = new HashSet<>();

    private BluetoothGatt gatt;
    private blePort port;
    /** The characteristic the open port talks through; null until the port is open. */
    private BluetoothGattCharacteristic characteristic;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results may come on a binder thread; the callers touch their state on the main one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (foundAddresses.add(device.getAddress())) {
                        callback.didFoundPort(new blePort(device));
                    }
                }
            });
        }
    };

    private final Runnable enumTimeout = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(scanCallback);
            callback.didFinishedEnumPorts();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    release(false);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                release(characteristic != null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            BluetoothGattCharacteristic serial = status == BluetoothGatt.GATT_SUCCESS ? findSerialCharacteristic(g) : null;
            if (serial == null || !g.setCharacteristicNotification(serial, true)) {
                release(false);
                return;
            }
            BluetoothGattDescriptor clientConfig = serial.getDescriptor(clientConfigUuid);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(clientConfig);
            }
            characteristic = serial;
            callback.didOpenPort(port, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (g == gatt) {
                callback.didPackageSended(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            if (g == gatt) {
                callback.didPackageReceived(port, ch.getValue());
            }
        }
    };

    /** utilReadyForUse follows on the main looper, once this constructor has returned. */
    public ACSUtility(Context context, IACSUtilityCallback callback) {
        this.context = context;
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ACSUtility.this.callback.utilReadyForUse();
            }
        });
    }

    /** Scans for the given seconds; each device goes to didFoundPort once, then didFinishedEnumPorts. */
    public void enumAllPorts(float seconds) {
        stopEnum();
        foundAddresses.clear();
        adapter.startLeScan(scanCallback);
        handler.postDelayed(enumTimeout, (long) (seconds * 1000));
    }

    /** Stops the scan, with no didFinishedEnumPorts after it. */
    public void stopEnum() {
        handler.removeCallbacks(enumTimeout);
        adapter.stopLeScan(scanCallback);
    }

    public void openPort(blePort newPort) {
        port = newPort;
        gatt = newPort._device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            port = null;
            callback.didOpenPort(newPort, false);
        }
    }

    public void writePort(byte[] buffer) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic serial = characteristic;
        if (g == null || serial == null) {
            return;
        }
        serial.setValue(buffer);
        if (!g.writeCharacteristic(serial)) {
            callback.didPackageSended(false);
        }
    }

    /** With a port open or opening, closes it and reports didClosePort before returning. */
    public void closePort() {
        if (port != null) {
            release(true);
        }
    }

    /** Stops scanning and releases the connection, reporting nothing, not even what is pending. */
    public void closeACSUtility() {
        stopEnum();
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            detach().close();
        }
    }

    /** Forgets the connection and returns it. */
    private BluetoothGatt detach() {
        BluetoothGatt g = gatt;
        gatt = null;
        port = null;
        characteristic = null;
        return g;
    }

    /** Drops the connection, then reports it as closed or as a failed open. */
    private void release(boolean closed) {
        blePort p = port;
        BluetoothGatt g = detach();
        g.disconnect();
        g.close();
        if (closed) {
            callback.didClosePort(p);
        } else {
            callback.didOpenPort(p, false);
        }
    }

    private static BluetoothGattCharacteristic findSerialCharacteristic(BluetoothGatt g) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                int properties = ch.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && (properties & writable) != 0) {
                    return ch;
                }
            }
        }
        return null;
    }
}
