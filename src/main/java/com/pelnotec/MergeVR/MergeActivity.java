/*
 * Passes the URI carried by a launch intent to the Unity object MergeSDK as an OpenedWithURL
 * message, both when the activity is created and when a new intent reaches it while it is running.
 */
package com.pelnotec.MergeVR;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MergeActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleUrl(intent);
    }

    /**
     * An intent without a data URI sends nothing; only the log line is written.
     */
    private void handleUrl(Intent intent) {
        Uri uri;

        Log.d("MergeVRBridge", " call MSDK with urlInfo "  );
        uri = intent.getData();
        String url = uri != null ? uri.toString() : null;
        if(url != null) {
            Log.d("MergeVRBridge", " call MSDK with urlInfo " + url);
            UnityPlayer.UnitySendMessage("MergeSDK", "OpenedWithURL", url);
        }
    }
}
