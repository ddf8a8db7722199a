/*
 * Drives the Bluetooth LE controller manager under Robolectric from the controller side. Each test
 * bonds GripController devices to the shadow adapter and starts a ManagerBLE, either directly or
 * through the static MergeVRBridge that Unity calls. It then idles the main looper so the posted
 * connection reports run, pushes readings and checks what comes out. Before every test a fresh
 * MergeActivity is launched as the context and Bluetooth is switched on, so a test that needs it
 * off must switch it off before connecting.
 */
package com.pelnotec.MergeVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelnotec.MergeVR.stubs.GripController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerBLETest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MergeActivity.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Bonding must come before EnableBLE, because the manager is expected to find these devices
     * among the adapter's bonded set. The idle then runs the connection report each device posts
     * to the main looper; without it every send would return false.
     */
    private ManagerBLE connect(GripController... controllers) {
        GripController.bond(controllers);
        ManagerBLE manager = new ManagerBLE(activity);
        manager.EnableBLE();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** Unity's calls: setContext with the activity, then mergeVRInit. */
    private void initThroughBridge(GripController grip) {
        GripController.bond(grip);
        MergeVRBridge.setContext(activity);
        MergeVRBridge.mergeVRInit();
        // As in connect, without this idle the posted connection report never runs and the first
        // send of a test fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controllerReadingReachesUnityAsJson() throws Exception {
        GripController grip = new GripController("Merge Controller 0001", "AA:BB:CC:DD:EE:01", "1.2.0");
        initThroughBridge(grip);
        // 256 + 3 sets the status bit that comes back as Calibrated, and only the low 3 should
        // come back as Buttons.
        assertTrue(grip.send(0.5f, 0.25f, -0.5f, 0.75f, 1.5f, -9.81f, 0.25f, 256 + 3, 0.5f, -0.25f));

        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
        JSONObject json = new JSONObject(MergeVRBridge.mergeVRGetControllerData(0));
        assertEquals("AA:BB:CC:DD:EE:01", json.getString("UUID"));
        assertEquals("1.2.0", json.getString("FirmwareVersion"));
        // The 1e-4 tolerance covers the 1/16384 quaternion and 1/100 acceleration steps: 0.25
        // becomes 4096 and -9.81 becomes -981, and both come back exact.
        assertEquals(0.5, json.getDouble("MergeVRQuaternion_W"), 1e-4);
        assertEquals(0.25, json.getDouble("MergeVRQuaternion_X"), 1e-4);
        assertEquals(-0.5, json.getDouble("MergeVRQuaternion_Y"), 1e-4);
        assertEquals(0.75, json.getDouble("MergeVRQuaternion_Z"), 1e-4);
        assertEquals(1.5, json.getDouble("LinearAcceleration_X"), 1e-4);
        assertEquals(-9.81, json.getDouble("LinearAcceleration_Y"), 1e-4);
        assertEquals(0.25, json.getDouble("LinearAcceleration_Z"), 1e-4);
        assertEquals(3, json.getInt("Buttons"));
        assertTrue(json.getBoolean("Calibrated"));
        assertEquals(0.5, json.getDouble("xJoyStick"), 1e-4);
        assertEquals(-0.25, json.getDouble("yJoyStick"), 1e-4);
    }

    @Test
    public void twoControllersAreEachListedWithTheirOwnReading() {
        GripController first = new GripController("Merge Controller 0001", "AA:BB:CC:DD:EE:01", "1.0");
        GripController second = new GripController("Grip Controller", "AA:BB:CC:DD:EE:02", "2.0");
        ManagerBLE manager = connect(first, second);
        assertTrue(first.send(1, 0, 0, 0, 0, 0, 0, 1, 0, 0));
        assertTrue(second.send(1, 0, 0, 0, 0, 0, 0, 2, 0, 0));

        assertEquals(2, manager.getControllerCount());
        // The order of the list isn't assumed, so each entry is matched to its controller by UDID,
        // and its firmware and Buttons are then checked against that controller.
        for (int i = 0; i < 2; i++) {
            ControllerData data = manager.getControllerData(i);
            int own = data.UDID.equals("AA:BB:CC:DD:EE:01") ? 1 : 2;
            assertEquals("AA:BB:CC:DD:EE:0" + own, data.UDID);
            assertEquals(own + ".0", data.firmwareVersion);
            assertEquals(own, data.Buttons);
        }
    }

    @Test
    public void statusBitsAreTakenOutOfTheButtonMask() {
        GripController grip = new GripController("Grip Controller", "AA:BB:CC:DD:EE:01", "1.0");
        ManagerBLE manager = connect(grip);
        // Status bits: 1024 shows as battery_charging, 512 as usb_connecting and 256 as
        // calibrated, which leaves 5 as Buttons.
        grip.send(1, 0, 0, 0, 0, 0, 0, 1024 + 512 + 256 + 5, 0, 0);
        ControllerData data = manager.getControllerData(0);
        assertTrue(data.battery_charging && data.usb_connecting && data.calibrated);
        assertEquals(5, data.Buttons);

        // data is the reference taken before, so the manager must update the same ControllerData
        // in place. Here 512 + 7 clears charging and calibrated and keeps usb_connecting.
        grip.send(1, 0, 0, 0, 0, 0, 0, 512 + 7, 0, 0);
        assertFalse(data.battery_charging || data.calibrated);
        assertTrue(data.usb_connecting);
        assertEquals(7, data.Buttons);
    }

    @Test
    public void joystickHasADeadZoneAndSnapsToItsEnds() {
        GripController grip = new GripController("Merge VR Controller", "AA:BB:CC:DD:EE:01", "1.0");
        ManagerBLE manager = connect(grip);
        ControllerData data = manager.getControllerData(0);
        // 0.18 reads as 0 and -0.95 snaps to -1, while below -0.2 passes through: it is quantized
        // to -6553/32767, which is within 1e-4.
        grip.send(1, 0, 0, 0, 0, 0, 0, 0, 0.18f, -0.95f);
        assertEquals(0, data.xJoyStick, 0);
        assertEquals(-1, data.yJoyStick, 0);
        grip.send(1, 0, 0, 0, 0, 0, 0, 0, 0.95f, -0.2f);
        assertEquals(1, data.xJoyStick, 0);
        assertEquals(-0.2, data.yJoyStick, 1e-4);
    }

    @Test
    public void onlyMatchingNamesConnectAndOnlyWhileBluetoothIsOn() {
        GripController headphones = new GripController("Headphones", "AA:BB:CC:DD:EE:03", "1.0");
        // A bare "Merge Controller" is rejected, while "Merge Controller 0001", "Grip Controller"
        // and "Merge VR Controller" are accepted elsewhere in this class.
        GripController shortName = new GripController("Merge Controller", "AA:BB:CC:DD:EE:04", "1.0");
        ManagerBLE manager = connect(headphones, shortName);
        // send returns false when nothing wrote the enable value to the notification descriptor,
        // which shows the manager never subscribed to these devices.
        assertFalse(headphones.send(1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertFalse(shortName.send(1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(0, manager.getControllerCount());

        // With the adapter off, even a device with an accepted name is never subscribed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        GripController grip = new GripController("Grip Controller", "AA:BB:CC:DD:EE:01", "1.0");
        manager = connect(grip);
        assertFalse(grip.send(1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(0, manager.getControllerCount());
    }

    @Test
    public void jsonIsEmptyUntilDataAndAControllerDroppedWithAnErrorIsSetUpAgainOnReconnect() {
        GripController grip = new GripController("Grip Controller", "AA:BB:CC:DD:EE:01", "1.0");
        initThroughBridge(grip);
        assertEquals(0, MergeVRBridge.mergeVRGetControllerCount());
        // A connected controller isn't counted until its first reading, and asking for index 0
        // before then gives an empty string, not an exception.
        assertEquals("", MergeVRBridge.mergeVRGetControllerData(0));

        grip.send(1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
        grip.drop(8); // the link timed out
        // After a disconnect with an error status, the controller leaves the count at once.
        assertEquals(0, MergeVRBridge.mergeVRGetControllerCount());

        grip.reconnect();
        // send succeeding after reconnect means the manager wrote the enable value again on the
        // same link, so the controller is counted again.
        assertTrue(grip.send(1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
    }
}
