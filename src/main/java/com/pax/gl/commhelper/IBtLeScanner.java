/*
 * Scans for Bluetooth LE devices: start passes each device found to the listener, and onFinished
 * ends the scan after timeoutInSec seconds or on stop.
 */
package com.pax.gl.commhelper;

/**
 * BLE scanner
 */
public interface IBtLeScanner {

    interface IBtLeDevice {
        String getName();

        void setName(String name);

        /**
         * the MAC address
         */
        String getIdentifier();

        void setIdentifier(String identifier);
    }

    interface IBtLeScannerListener {
        void onDiscovered(IBtLeDevice device);

        void onFinished();
    }

    void start(IBtLeScannerListener listener, int timeoutInSec);

    void stop();
}
