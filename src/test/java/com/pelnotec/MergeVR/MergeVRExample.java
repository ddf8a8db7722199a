/*
 * Plays Unity's whole sequence once and prints each answer instead of asserting. It launches
 * MergeActivity, bonds three devices, then inits the bridge and idles the looper so the two
 * matching devices connect. After one reading from each, it prints the count, each controller's
 * JSON, the bundle identifier and getMyInt. It then delivers a deep link and prints what
 * UnityPlayer logged, drops one controller cleanly, prints the count again and calls mergeVRExit.
 */
package com.pelnotec.MergeVR;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelnotec.MergeVR.stubs.GripController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part against two grip controller stand-ins and one other bonded device.
 * Run it with: mvn test -Dtest=MergeVRExample
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVRExample {
    @Test
    public void run() {
        ActivityController<MergeActivity> unity = Robolectric.buildActivity(MergeActivity.class).setup();
        GripController first = new GripController("Merge Controller 0001", "AA:BB:CC:DD:EE:01", "1.2.0");
        GripController second = new GripController("Grip Controller", "AA:BB:CC:DD:EE:02", "1.3.1");
        GripController other = new GripController("Headphones", "AA:BB:CC:DD:EE:03", "9.9");
        // Bluetooth must be on before mergeVRInit, because with it off no controller is
        // subscribed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GripController.bond(first, second, other);

        MergeVRBridge.setContext(unity.get());
        MergeVRBridge.mergeVRInit();
        shadowOf(Looper.getMainLooper()).idle();
        // 256 + 1 reports Calibrated with Buttons 1, and 0.75 sets the joystick's y.
        first.send(1f, 0f, 0f, 0f, 0.5f, -9.81f, 0f, 256 + 1, 0f, 0.75f);
        // 0.7071 quantizes to 11585/16384, about 0.70709. 1024 + 2 reports battery charging with
        // Buttons 2, and the joystick's x is -1.
        second.send(0.7071f, 0f, 0.7071f, 0f, 0f, 0f, 1.25f, 1024 + 2, -1f, 0f);
        // The Headphones name isn't accepted, so this send returns false and only two controllers
        // are listed.
        other.send(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0, 0f, 0f);

        int count = MergeVRBridge.mergeVRGetControllerCount();
        System.out.println("mergeVRGetControllerCount() = " + count);
        for (int i = 0; i < count; i++) {
            System.out.println("mergeVRGetControllerData(" + i + ") = " + MergeVRBridge.mergeVRGetControllerData(i));
        }
        System.out.println("mergeGetBundleIdentifer() = " + MergeVRBridge.mergeGetBundleIdentifer());
        System.out.println("getMyInt() = " + MergeVRBridge.getMyInt());

        unity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mergevr://open?level=2")));
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + sent.msg);
        }

        // GATT_SUCCESS makes this a clean drop, unlike the error status used in ManagerBLETest,
        // and the printed count shows how the manager treats it.
        second.drop(BluetoothGatt.GATT_SUCCESS);
        System.out.println("after one controller dropped, mergeVRGetControllerCount() = "
                + MergeVRBridge.mergeVRGetControllerCount());
        System.out.println("mergeVRExit() = " + MergeVRBridge.mergeVRExit());
    }
}
