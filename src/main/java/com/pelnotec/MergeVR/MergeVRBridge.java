/*
 * Static entry points that wrap one ManagerBLE. setContext must be called first; mergeVRInit then
 * builds the manager and starts connecting, and the count and data methods poll it, with the data
 * method returning one controller's fields as a JSON string.
 */
package com.pelnotec.MergeVR;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import org.json.JSONObject;

    public class MergeVRBridge {

        /**
         * Must be an Activity, because both ManagerBLE's constructor and mergeGetBundleIdentifer
         * cast it.
         */
        private static Context mContext;

        public static void setContext(Context context) {
            Log.d("MergeVRBridge", "setContext " + context);
            mContext = context;
        }
        /*
            Just a method to return an integer.
        */
        private static int _myInt = 101;

        public static int getMyInt() {
            return _myInt;
        }

        private static float[] mHeadView  = new float[16];
        private static float[] mHeadTrackerView  = new float[16];

        private static ManagerBLE _manager;
        private static SensorManager sm = null;
        private static SensorManager smThousand = null;


        /**
         * setContext must have been called first, since the ManagerBLE constructor dereferences
         * mContext. Each call builds a new manager and connects again.
         */
        public static int mergeVRInit() {

            Log.d("MergeVRBridge ", "mergeVRInit");
            _manager = new ManagerBLE(mContext);
            _manager.EnableBLE();
            return 0;

        }

        
        public static int mergeVRExit() {

            return 0;
        }
        
        /**
         * Returns 0 before mergeVRInit; after that, it counts only controllers that have sent
         * data.
         */
        public static int mergeVRGetControllerCount() {
        	if(_manager == null) {
        		return 0;
        	}
        	
        	return _manager.getControllerCount();
        }
        
        
        public static String mergeGetBundleIdentifer() {
        	return ((Activity)mContext).getPackageName();
        }
        
        /**
         * Returns an empty string when no controller is sending data or the JSON build throws.
         * sensorIndex addresses the whole controller list, so it can reach a controller that has
         * not sent data yet; its UDID is still null, new String throws, and the catch also yields
         * the empty string. mergeVRInit must run first, because _manager is not null-checked here.
         */
        public static String mergeVRGetControllerData(int sensorIndex) {

        	String result = new String();

        	if(_manager.getControllerCount() > 0) {
                ControllerData cData = _manager.getControllerData(sensorIndex);

                JSONObject obj = null;

                try {
                    obj = new JSONObject();

                    obj.put("UUID", new String(cData.UDID));


                    obj.put("Buttons", new Integer(cData.Buttons));
                    obj.put("RSSI", new Float(cData.RSSI));
                    obj.put("Connected", new Boolean(cData.Connected));
                    obj.put("Battery", new Integer(cData.BatteryLevel));

                    obj.put("MergeVRQuaternion_W", new Float(cData.MergeVRQuaternion_W));
                    obj.put("MergeVRQuaternion_X", new Float(cData.MergeVRQuaternion_X));
                    obj.put("MergeVRQuaternion_Y", new Float(cData.MergeVRQuaternion_Y));
                    obj.put("MergeVRQuaternion_Z", new Float(cData.MergeVRQuaternion_Z));
                    
                    obj.put("LinearAcceleration_X", new Float(cData.MergeVRVector_X));
                    obj.put("LinearAcceleration_Y", new Float( cData.MergeVRVector_Y));
                    obj.put("LinearAcceleration_Z", new Float(cData.MergeVRVector_Z));
                    
                    obj.put("xJoyStick", new Float(cData.xJoyStick));
                    obj.put("yJoyStick", new Float(cData.yJoyStick));
                    obj.put("Calibrated", new Boolean(cData.calibrated));
                    
                    // FirmwareVersion is "0" until the firmware read for this controller has
                    // completed.
                    if(cData.firmwareVersion != null) {
                    	obj.put("FirmwareVersion", new String(cData.firmwareVersion));
                    } else {
                    	obj.put("FirmwareVersion", new String("0"));
                    }

                    obj.put("Cardboard", new Boolean(true));
                    result = obj.toString();

                } catch (Exception e) {
                    Log.d("MergeVRBridge", "json exception " + e);
                }
            }

            return result;
         }

    }
