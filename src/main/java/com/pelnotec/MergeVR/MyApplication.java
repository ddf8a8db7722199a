/*
 * Keeps the application context in a static field set in onCreate; getContext returns null until
 * the Application has been created.
 */
package com.pelnotec.MergeVR;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MyApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MergeVRBridge", "MyApplication before");

        mContext = getApplicationContext();
        Log.d("MergeVRBridge", "MyApplication after " + mContext);
    }

    public static Context getContext() {
        return mContext;
    }
}
