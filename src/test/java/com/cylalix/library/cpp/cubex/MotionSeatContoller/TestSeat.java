package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Plays the seat's part through Robolectric's Bluetooth shadows. */
public final class TestSeat {

    public static final String NAME = "CubeX Seat";
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static BluetoothDevice device(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The classic seat, paired. */
    public static BluetoothDevice paired() {
        BluetoothDevice seat = device(NAME, ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(seat));
        return seat;
    }

    /** Reads a private field: nothing records the socket, so a test reaches it through its holder. */
    public static Object field(Object holder, String name) throws Exception {
        Field field = holder.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(holder);
    }

    /** What the controller writes on its classic socket, once that is open. */
    public static InputStream classicSink(final MotionSeat3DofController controller) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(controller, "motionSeatClassicTask") != null
                        && field(field(controller, "motionSeatClassicTask"), "writer") != null;
            }
        });
        BluetoothSocket socket = (BluetoothSocket) field(field(controller, "motionSeatClassicTask"), "socket");
        return shadowOf(socket).getOutputStreamSink();
    }

    /** The next 4-byte frame on a classic sink. */
    public static byte[] frame(final InputStream sink) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sink.available() >= 4;
            }
        });
        byte[] frame = new byte[4];
        sink.read(frame);
        return frame;
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** A BLE scan that is running finds these devices. */
    public static void scanFinds(BluetoothDevice... devices) {
        List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            for (BluetoothDevice device : devices) {
                callback.onLeScan(device, -50, new byte[0]);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A serial characteristic that notifies and can be written, in a service of its own. */
    public static BluetoothGattCharacteristic serialCharacteristic(int properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The seat accepts the latest GATT connection to it and offers the characteristic. */
    public static BluetoothGatt accept(BluetoothDevice seat, BluetoothGattCharacteristic characteristic) {
        List<BluetoothGatt> gatts = shadowOf(seat).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(characteristic.getService());
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(seat.getAddress());
        return gatt;
    }

    /** The seat sends a text through the characteristic. */
    public static void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String text) {
        characteristic.setValue(text.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    public static final int SERIAL = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
}
