/*
 * Holds one controller's address and data; BatteryLevel starts at 100 and receivingData starts
 * false.
 */
package com.pelnotec.MergeVR;

public class Controller {
    public ControllerData mcontrollerData = new ControllerData();
	public String maddress;

	public boolean receivingData;

	public Controller(String address)
	{
		maddress = new String(address);
		mcontrollerData.BatteryLevel = 100;
		receivingData = false;
	}
}
