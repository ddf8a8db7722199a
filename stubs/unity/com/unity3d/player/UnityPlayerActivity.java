// Stand-in for Unity's UnityPlayerActivity (Unity is not here): a plain Activity that
// MergeActivity extends. A Unity project supplies the real class; the built jar leaves this out.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which hosts the player.
 */
public class UnityPlayerActivity extends Activity {
}
