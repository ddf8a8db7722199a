/*
 * Finds Merge controllers over Bluetooth LE, connects to them and turns their notification packets
 * into ControllerData. EnableBLE sets the UUIDs and opens GATT connections to bonded devices whose
 * names match; mGattCallback then runs a fixed chain for each device: connect, discover services,
 * read the firmware version, read and write the notification descriptor, then decode each incoming
 * packet. The controllers list is the shared state: an entry is added on first service discovery,
 * looked up by address in each callback, removed on disconnect, and read through
 * getControllerCount and getControllerData.
 */
package com.pelnotec.MergeVR;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ManagerBLE
	{
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private boolean justFoundBLE = true;


	/**
	 * These stay null until EnableBLE assigns them, and the GATT callbacks compare against them,
	 * so EnableBLE must run before any connection starts.
	 */
	private UUID mergeVRGripDataServiceUUID;
	private UUID mergeVRGripDataCharacteristicUUID;
	private UUID mergeVRDeviceInformationServiceUUID;
	private UUID mergeVRDeviceFirmwareVersionCharacteristicUUID;
	private UUID batteryServiceUUID;
	private UUID batteryLevelCharacteristicUUID;
	private double SLOPE = 1.418;
	private double Y_INTERCEPT = -3.396;
	/**
	 * Raw joystick axes are divided by joy_full_scale, the largest signed 16-bit value, to give
	 * roughly -1..1; in onCharacteristicChanged, magnitudes under joy_dead_zone become 0.
	 */
	private double joy_full_scale = 32767;
	private double joy_dead_zone = 0.19f;

    /**
     * One entry per connected controller, matched by address. ArrayList.remove shifts later
     * entries down, so an index into this list is only valid until the next disconnect.
     */
    protected  ArrayList<Controller> controllers;
	private boolean firstPassCheck = true;

	
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
	    new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                	String nameCheck = device.getName();
                    if (nameCheck != null) {
                    	// Names of up to 16 characters leave namePrefix empty, so they match
                    	// only the two exact names; longer names match when their first 16
                    	// characters are "Merge Controller".
                    	int maxLength = 16;

						String namePrefix;
                        if (nameCheck.length() > maxLength) {
                            namePrefix = nameCheck.substring(0, maxLength);
                        } else {
                            namePrefix = nameCheck.substring(0, 0);
                        }
                        Log.d("MergeVRBridge", "Found new " + nameCheck);
                        if (nameCheck.equals("Grip Controller") || nameCheck.equals("Merge VR Controller") || namePrefix.equals("Merge Controller")) {
        					justFoundBLE = false;
        					Log.d("MergeVRBridge", "Found " + nameCheck + " - Attempt Connection");
        					// With autoConnect false the connection is attempted directly rather
        					// than waited for. Each matching advertisement starts a new
        					// connection, and mBluetoothGatt keeps only the latest one.
        					mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);                    
        				}
                    }
                };
      };
		
      // GATT 
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
						// First step of the per-device chain: a connection to a matching name
						// leads on to service discovery, and a disconnect removes the controller
						// by address.
						@Override
						public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
								final int newState) {
							Log.d("MergeVRBridge", "mGattCallback " + status);
							// Non-success statuses are ignored, except that a link lost with an
							// error still removes its controller, so a reconnect sets it up again.
							if(status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
								BluetoothDevice bledevice = gatt.getDevice();
		
								Log.d("MergeVRBridge", bledevice.getName());
		
		
								if (newState == BluetoothProfile.STATE_CONNECTED){
		                        	String nameCheck = bledevice.getName();
									int maxLength = 16;

									String namePrefix;
									if (nameCheck.length() > maxLength) {
			                            namePrefix = nameCheck.substring(0, maxLength);
			                        } else {
			                            namePrefix = nameCheck.substring(0, 0);
			                        }
			                        
		                        	// Repeats the scan's name test, so only known controller names
		                        	// go on to service discovery.
		                        	if (bledevice.getName().equals("Grip Controller") || bledevice.getName().equals("Merge VR Controller") ||
		                                    namePrefix.equals("Merge Controller")) {

		                                Log.d("MergeVRBridge", "Connected to " + bledevice.getName() + " - now discover services");
		
		                                gatt.discoverServices();
		                            }
		                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
		        					// Removing by address leaves the other controllers listed, but
		        					// those after it move down one index.
		        					int nDisconnect = findController(bledevice.getAddress());
		        					
		        					if(nDisconnect >= 0) {
		        						controllers.remove(nDisconnect);
		        					}
		                        }
							}
						}
						
						
						
						// A Controller is created only when its address is not yet listed. If it
						// is already listed, nothing further happens, so the firmware read and
						// notification setup run once per listed controller.
						@Override
						// New services discovered
						public void onServicesDiscovered(BluetoothGatt gatt, int status) {
							if(status == BluetoothGatt.GATT_SUCCESS) {
								BluetoothDevice bledevice = gatt.getDevice();
		
								int nControllerIndex = findController(bledevice.getAddress());

								if(nControllerIndex < 0) {
									String sAddress = bledevice.getAddress();
									final Controller newController = new Controller(sAddress);
									controllers.add(newController);
		
		                            List<BluetoothGattService> services = gatt.getServices();
		
		                            Log.d("MergeVRBridge", "Discovered Services " + services);
		
								// Starts the read chain. The firmware read completes in
								// onCharacteristicRead, which then starts the next request, so
								// Android's GATT client, which handles one request at a time, is
								// given one request at a time.
								BluetoothGattService deviceinfoService = gatt.getService(mergeVRDeviceInformationServiceUUID);
								deviceinfoService.getCharacteristics();
								BluetoothGattCharacteristic firmwareCharacteristic = deviceinfoService.getCharacteristic(mergeVRDeviceFirmwareVersionCharacteristicUUID);
								gatt.readCharacteristic(firmwareCharacteristic);
		                        }
							}

								
							
						}
						
						// New data recieved from characteristic
						public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
							if(status == BluetoothGatt.GATT_SUCCESS) {
								// Only the firmware read is acted on. The controller must still be
								// listed, so a read that completes after a disconnect is dropped.
								if(characteristic.getUuid().equals(mergeVRDeviceFirmwareVersionCharacteristicUUID)) {
									BluetoothDevice bledevice = gatt.getDevice();
									int nControllerIndex = findController(bledevice.getAddress());
									
									String sFirmware = characteristic.getStringValue(0);
									
									if(nControllerIndex >= 0) {
										Controller currentController = controllers.get(nControllerIndex);
										currentController.mcontrollerData.firmwareVersion = sFirmware;
										// BatteryLevel is only ever set to 100, here and in the
										// Controller constructor.
										currentController.mcontrollerData.BatteryLevel = 100;
										// Now read grip data
										BluetoothGattCharacteristic gripDataCharacteristic = gatt.getService(mergeVRGripDataServiceUUID).getCharacteristic(mergeVRGripDataCharacteristicUUID);
										// Enabling notification here only routes callbacks on the
										// phone. The device also needs its descriptor written,
										// which happens once this read of the first descriptor
										// completes in onDescriptorRead.
										gatt.setCharacteristicNotification(gripDataCharacteristic, true);
										gatt.readDescriptor(gripDataCharacteristic.getDescriptors().get(0));
									}
								}	
							}
						}
						
						// Add notifying apps to DESCRIPTOR
						public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
							// Runs whatever the read status is. It writes
							// ENABLE_NOTIFICATION_VALUE to the descriptor so the device starts
							// sending grip packets to onCharacteristicChanged.
							BluetoothGattCharacteristic readDataCharacteristic = descriptor.getCharacteristic();
							
							if(readDataCharacteristic.getUuid().equals(mergeVRGripDataCharacteristicUUID)) {
								boolean notificationEnabled = gatt.setCharacteristicNotification(readDataCharacteristic, true);
								if(notificationEnabled) {
									descriptor.setValue (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									gatt.writeDescriptor(descriptor);
								}
							}
						}

						
						// Decodes one grip packet of ten 16-bit fields at even offsets 0 through
						// 18, each big-endian and signed. It updates the controller's
						// ControllerData in place, the same object getControllerData hands out.
						public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
							BluetoothDevice bledevice = gatt.getDevice();
							int nControllerIndex = findController(bledevice.getAddress());
							
							if(nControllerIndex >= 0 ) {
								if(nControllerIndex < controllers.size()) {
									Controller currentController = controllers.get(nControllerIndex);
									
									if(characteristic.getUuid().equals(mergeVRGripDataCharacteristicUUID)) {
										// getControllerCount counts this flag, so a controller is
										// counted only once its first packet has arrived.
										currentController.receivingData = true;
										float qua_conversion = 16384.0f;
										currentController.mcontrollerData.UDID = currentController.maddress;
										currentController.mcontrollerData.Connected = true;
										// RSSI is written as a fixed 1.0, not a measured value.
										currentController.mcontrollerData.RSSI = 1.0f;
										
										short qua_data_w = 0;
										short qua_data_x = 0;
											
										short qua_data_y = 0;
										short qua_data_z = 0;
										int temp;
										
										// getIntValue reads little-endian, so swapping gives the
										// big-endian value. For example, bytes 40 00 at offset 0
										// read as 0x0040, swap to 0x4000 = 16384, and W = 16384 /
										// 16384 = 1.0.
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
										qua_data_w = swap((short) temp);
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
										qua_data_x = swap((short) temp);
											
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
										qua_data_y = swap((short) temp);
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
										qua_data_z = swap((short) temp);
										
										// With a scale of 16384, raw values from -32768 to 32767
										// give components from -2.0 to just under 2.0.
										currentController.mcontrollerData.MergeVRQuaternion_W = qua_data_w / qua_conversion;
										currentController.mcontrollerData.MergeVRQuaternion_X = qua_data_x / qua_conversion;
										currentController.mcontrollerData.MergeVRQuaternion_Y = qua_data_y / qua_conversion;
										currentController.mcontrollerData.MergeVRQuaternion_Z = qua_data_z / qua_conversion;
										
										float lia_conversion = 100; 
										short lia_data_x = 0;
										short lia_data_y = 0;
										short lia_data_z = 0;
										
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
										lia_data_x = swap((short) temp);
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10);
										lia_data_y = swap((short) temp);
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 12);
										lia_data_z = swap((short) temp);

										// Acceleration is sent in hundredths, so a raw value of
										// 250 becomes 2.5.
										currentController.mcontrollerData.MergeVRVector_X = lia_data_x / lia_conversion;
										currentController.mcontrollerData.MergeVRVector_Y = lia_data_y / lia_conversion;
										currentController.mcontrollerData.MergeVRVector_Z = lia_data_z / lia_conversion;

										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 14);
										short nButtonMask =  swap((short) temp);
										
										// Status flags are packed above the button bits
										if (nButtonMask >= 1024){
											nButtonMask -= 1024;
											currentController.mcontrollerData.battery_charging = true;
										} else {
											currentController.mcontrollerData.battery_charging = false;
										}
										if (nButtonMask >= 512){
											nButtonMask -= 512;
											currentController.mcontrollerData.usb_connecting = true;
										} else {
											currentController.mcontrollerData.usb_connecting = false;
								        }
										if (nButtonMask >= 256){
											nButtonMask -= 256;
											currentController.mcontrollerData.calibrated = true;
										} else {
											currentController.mcontrollerData.calibrated = false;
										}
								        currentController.mcontrollerData.Buttons = nButtonMask;
								        
								        
										short joy_x = 0;
										short joy_y = 0;
										
										// Offset 16 holds Y and offset 18 holds X, the reverse of
										// the x-before-y order in the earlier fields.
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 16);
										joy_y = swap((short) temp);
										temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 18);
										joy_x = swap((short) temp);
										
										// Examples: raw 16384 gives about 0.50; raw 6000 gives
										// about 0.18, which is inside the dead zone and becomes 0;
										// raw 31000 gives about 0.946, which snaps to 1.
										double joy_x_converted = joy_x / joy_full_scale;
										double joy_y_converted = joy_y / joy_full_scale;


										if (Math.abs(joy_x_converted) < joy_dead_zone) {
									        joy_x_converted = 0;
									    }

									    if (Math.abs(joy_y_converted) < joy_dead_zone) {
									        joy_y_converted = 0;
									    }

									    // Values past ±0.94 snap to full deflection. This also
									    // turns raw -32768, which gives about -1.00003, into
									    // exactly -1, so stored axes stay within -1..1.
									    if (joy_x_converted > 0.94f) {
									        joy_x_converted = 1;
									    }
									    if (joy_x_converted < -0.94f) {

									        joy_x_converted = -1;
									    }

									    if (joy_y_converted > 0.94f) {
									        joy_y_converted = 1;
									    }

									    if (joy_y_converted < -0.94f) {
									        joy_y_converted = -1;
									    }

									    
									   currentController.mcontrollerData.xJoyStick = (float) joy_x_converted;
									   currentController.mcontrollerData.yJoyStick = (float) joy_y_converted;
								}
							}	
						}
					
					}	
	};


	/**
	 * initContext must be an Activity, because the cast throws ClassCastException otherwise.
	 */
	public ManagerBLE(Context initContext) {
		mContext = initContext;
		controllers = new ArrayList<Controller>();
		((Activity)mContext).getPackageName();
	}
	
	/**
	 * Only bonded devices are connected here, and no LE scan is started, so this method never
	 * reaches controllers that were not bonded earlier. If Bluetooth is off, nothing connects and
	 * nothing retries.
	 */
	public void EnableBLE() {
		mergeVRGripDataServiceUUID = UUID.fromString("00001543-1212-EFDE-1523-785FEABCD123");
		mergeVRGripDataCharacteristicUUID = UUID.fromString("00001544-1212-EFDE-1523-785FEABCD123");
		mergeVRDeviceInformationServiceUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
		mergeVRDeviceFirmwareVersionCharacteristicUUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
		batteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
		batteryLevelCharacteristicUUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");


		final BluetoothManager bluetoothManager =
				(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// only proceed when bluetooth is enabled
		    Log.d("MergeVRBridge", "mBluetoothAdapter enabled - " + mBluetoothAdapter.isEnabled());
		    if(mBluetoothAdapter.isEnabled()) {
		        Log.d("MergeVRBridge", "startScan, mBluetoothAdapter = " + mBluetoothAdapter);

		        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		        // If there are paired devices
		        if (pairedDevices.size() > 0) {
		            // Loop through paired devices
		            for (BluetoothDevice device : pairedDevices) {
		                Log.d("MergeVRBridge", "pairedDevices " + device.getName());
		                String nameCheck = device.getName();
		                if (nameCheck != null) {
		                	int maxLength = 16;

							String namePrefix;
	                        if (nameCheck.length() > maxLength) {
	                            namePrefix = nameCheck.substring(0, maxLength);
	                        } else {
	                            namePrefix = nameCheck.substring(0, 0);
	                        }
		                    Log.d("MergeVRBridge", "Found new " + nameCheck);
		                    if (nameCheck.equals("Grip Controller") || nameCheck.equals("Merge VR Controller") || namePrefix.equals("Merge Controller")) {
		    					justFoundBLE = false;
		    					Log.d("MergeVRBridge", "Found " + nameCheck + " - Discover Services");
		    					// autoConnect true lets Android connect whenever the bonded device
		    					// comes into range. Each matching device gets its own connection
		    					// through the shared callback, while mBluetoothGatt keeps only the
		    					// last one.
		    					mBluetoothGatt = device.connectGatt(mContext, true, mGattCallback);
		    				}		                    
		                }
		            }
		        }
		    }
        }
	
	private void tryReadDataCharacteristic() {
	}

	private void getBattery()
	{
		
	}
	
	
	
	/**
	 * Searches by the given controller's address, like the String overload, and returns its index
	 * or -1.
	 */
	private int findController(Controller controller) {
		// O(n)
		for(int i = 0; i < controllers.size(); i++) {
			if(controllers.get(i).maddress.equals(controller.maddress)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Linear search for an exact address match; it returns -1 when the address is absent, which
	 * the callbacks use to skip devices that are no longer listed.
	 */
	private int findController(String address) {
		// O(n)
		for(int i = 0; i < controllers.size(); i++) {
			if(controllers.get(i).maddress.equals(address)) {
				return i;
			}
		}
		return -1;
	
	}	
	
	
	// Swaps the byte order of a 16-bit value
	public static short swap ( short value )
	{
	
	  int b1 = value & 0xff;
	  // Masking after the shift drops the copies of the sign bit that an arithmetic shift brings
	  // in from a negative value. For example, 0x1234 becomes 0x3412.
	  int b2 = ( value >> 8 ) & 0xff;
	
	 return (short) ( b1 << 8 | b2 << 0 );
	}
	
	/**
	 * Counts only controllers that have delivered data, so the result can be smaller than the list
	 * while a controller is still being set up.
	 */
	public int getControllerCount() {
		int nCount = 0;
		for(int i = 0; i < controllers.size(); i++) {
			if(controllers.get(i).receivingData) {
				nCount++;
			}
		}
		return nCount;
	}
	
	/**
	 * nIndex counts every listed controller in the order services were first discovered, including
	 * controllers not yet counted by getControllerCount; List.get throws IndexOutOfBoundsException
	 * outside 0..size-1. The returned object is live and keeps changing as packets arrive.
	 */
	public ControllerData getControllerData(int nIndex)
	{
		return controllers.get(nIndex).mcontrollerData;
	}
	
		
}
