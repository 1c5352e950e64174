/*
 * Bonding helper: createBond looks up the public no-argument createBond method on btClass, calls
 * it on the device by reflection and lets any failure propagate.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

class BtUtils {

	private BtUtils() {
	}

	/**
	 * Calls the device's createBond by reflection.
	 *
	 * @return what createBond returned
	 */
	static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}
}
