/*
 * Checks the glue around the Unity activity. Launching MergeActivity must bring up the manifest's
 * MyApplication and make it reachable through MyApplication.getContext. VIEW intents carrying a
 * URI must reach Unity as an OpenedWithURL message, whether they arrive at launch or later, and
 * the bridge must answer before mergeVRInit. What reached Unity is read back from the log that
 * UnityPlayer.UnitySendMessage writes under the tag "Unity".
 */
package com.pelnotec.MergeVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    private static List<ShadowLog.LogItem> sentToUnity() {
        return ShadowLog.getLogsForTag("Unity");
    }

    @Test
    public void launchCreatesMyApplicationFromTheManifest() {
        Robolectric.setupActivity(MergeActivity.class);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getContext());
    }

    @Test
    public void deepLinkIsSentToUnityAndAnIntentWithoutDataIsNot() {
        ActivityController<MergeActivity> controller = Robolectric.buildActivity(MergeActivity.class).setup();
        // An intent with no data leaves the log empty.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(sentToUnity().isEmpty());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mergevr://open?level=2")));
        assertEquals(1, sentToUnity().size());
        // UnitySendMessage joins game object, method and argument with spaces, so this is object
        // MergeSDK, method OpenedWithURL and the URI string.
        assertEquals("MergeSDK OpenedWithURL mergevr://open?level=2", sentToUnity().get(0).msg);

        // A deep link given at launch is forwarded too, and the log keeps the earlier entry, so
        // this one is at index 1.
        Robolectric.buildActivity(MergeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mergevr://open?level=3"))).setup();
        assertEquals(2, sentToUnity().size());
        assertEquals("MergeSDK OpenedWithURL mergevr://open?level=3", sentToUnity().get(1).msg);
    }

    @Test
    public void bridgeGivesThePackageAndNoControllersBeforeInit() throws Exception {
        // _manager is static, so setting it with a null receiver clears it for the whole JVM.
        Field manager = MergeVRBridge.class.getDeclaredField("_manager");
        manager.setAccessible(true);
        manager.set(null, null); // an earlier test in this JVM may have run mergeVRInit
        MergeVRBridge.setContext(Robolectric.setupActivity(MergeActivity.class));
        // The package must match that of the context passed to setContext, and the count must be
        // zero while no manager exists.
        assertEquals("com.pelnotec.MergeVR", MergeVRBridge.mergeGetBundleIdentifer());
        assertEquals(0, MergeVRBridge.mergeVRGetControllerCount());
    }
}
