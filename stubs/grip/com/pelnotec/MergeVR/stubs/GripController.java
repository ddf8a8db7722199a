// Stand-in for a grip controller (a device, not here): a bonded Bluetooth LE device built on
// Robolectric's Bluetooth shadows. It offers the firmware and grip data services, reports a
// connection on the main looper after connectGatt, and sends a reading it is given as a 20-byte
// data notification once its notification descriptor has been written with the enable value.
package com.pelnotec.MergeVR.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class GripController {
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID GRIP_DATA_SERVICE = UUID.fromString("00001543-1212-EFDE-1523-785FEABCD123");
    private static final UUID GRIP_DATA = UUID.fromString("00001544-1212-EFDE-1523-785FEABCD123");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String firmware;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    public GripController(String name, String address, String firmware) {
        this.firmware = firmware;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::offerServices);
    }

    /** Makes these devices the adapter's bonded ones. */
    public static void bond(GripController... controllers) {
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (GripController controller : controllers) {
            devices.add(controller.device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    private void offerServices(BluetoothGatt newGatt) {
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(firmware);
        info.addCharacteristic(revision);

        BluetoothGattService grip = new BluetoothGattService(GRIP_DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(GRIP_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        configuration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        data.addDescriptor(configuration);
        grip.addCharacteristic(data);

        ShadowBluetoothGatt link = shadowOf(newGatt);
        link.addDiscoverableService(info);
        link.addDiscoverableService(grip);
        link.allowCharacteristicNotification(data);
        gatt = newGatt;
        // The connection is reported through a main-looper post, so it only lands when the test
        // idles the looper, whereas on Android the system reports it asynchronously.
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(device.getAddress()));
    }

    /**
     * Sends one reading as a data notification; returns false when no link has enabled
     * notifications. Quaternion in units of 1/16384, acceleration in 1/100, joystick in 1/32767.
     */
    public boolean send(float qw, float qx, float qy, float qz, float ax, float ay, float az,
            int buttonsAndStatus, float joyX, float joyY) {
        if (gatt == null || !shadowOf(gatt).isConnected()
                || !Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        ByteBuffer bytes = ByteBuffer.allocate(20); // big-endian
        for (float q : new float[] {qw, qx, qy, qz}) {
            bytes.putShort((short) Math.round(q * 16384));
        }
        for (float a : new float[] {ax, ay, az}) {
            bytes.putShort((short) Math.round(a * 100));
        }
        bytes.putShort((short) buttonsAndStatus);
        bytes.putShort((short) Math.round(joyY * 32767));
        bytes.putShort((short) Math.round(joyX * 32767));
        data.setValue(bytes.array());
        // The plug-in's callback runs synchronously on the caller's thread, so its data is updated
        // before send returns, whereas on Android the system delivers notifications
        // asynchronously.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, bytes.array());
        return true;
    }

    /** Drops the link; the plug-in is told it is disconnected, with this status (GATT_SUCCESS or an error). */
    public void drop(int status) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattCallback plugIn = link.getGattCallback();
        link.setGattCallback(null); // the shadow itself would report GATT_SUCCESS
        link.notifyDisconnection(device.getAddress());
        link.setGattCallback(plugIn);
        plugIn.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Comes back in range: the system reconnects the link that connectGatt asked to keep. */
    public void reconnect() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }
}
