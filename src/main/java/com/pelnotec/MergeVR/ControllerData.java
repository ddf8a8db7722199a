/*
 * Holds the latest decoded state of one controller as public fields: orientation quaternion,
 * linear acceleration, buttons, joystick axes, status flags and firmware version. ManagerBLE fills
 * it from notifications and MergeVRBridge turns it into JSON.
 */
package com.pelnotec.MergeVR;

public class ControllerData {
    public String UDID;
    public float MergeVRQuaternion_X;
    public float MergeVRQuaternion_Y;
    public float MergeVRQuaternion_Z;
    public float MergeVRQuaternion_W;
    public float MergeVRVector_X;
    public float MergeVRVector_Y;
    public float MergeVRVector_Z;
    public int Buttons;
    public  float RSSI;
    public boolean Connected;
    public float xJoyStick;
    public float yJoyStick;
    public int BatteryLevel;
    public int EventCode;
    String EventMessage;
    public boolean calibrated;
    public String firmwareVersion;
    public boolean battery_charging;
    public boolean usb_connecting;
}
