/*
 * Declares a contract for managing one BLE device connection. It is generic over the callbacks
 * type, so each implementation is handed its own BleManagerCallbacks subtype through
 * setGattCallbacks, alongside connect, disconnect and GATT closing.
 */
package com.fennevio.mk.bleconfigapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Manager of a connection to a BLE device.
 * 
 * @param <E>
 *            class that extends {@link BleManagerCallbacks} interface
 */
public interface BleManager<E extends BleManagerCallbacks> {
	
	/**
	 * Sets listener callbacks
	 */
	public void setGattCallbacks(E callbacks);

	/**
	 * Connect to the device
	 * 
	 * @param context
	 *            Context
	 * @param device
	 *            {@link BluetoothDevice} to connect to
	 */
	public void connect(final Context context, final BluetoothDevice device);

	/**
	 * Disconnect from device
	 */
	public void disconnect();
	
	public void closeBluetoothGatt();

}
