// Stand-in for Unity's UnityPlayer (Unity is not here): UnitySendMessage logs what it was sent
// under the tag "Unity", so a run can see it. A Unity project supplies the real class; the built
// jar leaves this out.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity, no GameObject method is called.
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
