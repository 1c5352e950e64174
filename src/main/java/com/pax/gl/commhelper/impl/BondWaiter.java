/*
 * Blocks a thread until a bond request settles: setResultKnown wakes it, and the device's bond
 * state is read again on every wake, so a bond that completes without a notify also ends the wait.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

/**
 * Lets connect wait for the result of a bond request: the receiver sets the result known on a
 * bond state change.
 */
class BondWaiter {
	private boolean resultKnown = false;

	/**
	 * Call this before each new bond request: a wait that timed out leaves the result known, so a
	 * later wait would return at once.
	 */
	public synchronized void setResultUnKnown() {
		resultKnown = false;
	}

	public synchronized void setResultKnown() {
		resultKnown = true;
		notifyAll();
	}

	/**
	 * Returns when the result is known, the device reads BOND_BONDED, or the timeout passes,
	 * checking at least once a second.
	 */
	public synchronized void waitForResult(int timeout, BluetoothDevice device) throws InterruptedException {
		// Example: a timeout of 2500 with no notify wakes at about 1000, 2000 and 3000 ms and
		// returns at the third check.
		long endTime = System.currentTimeMillis() + timeout;

		while (!resultKnown && device.getBondState() != BluetoothDevice.BOND_BONDED) {
			wait(1000);
			if (endTime <= System.currentTimeMillis()) {
				resultKnown = true;
				break;
			}
		}
	}
}
