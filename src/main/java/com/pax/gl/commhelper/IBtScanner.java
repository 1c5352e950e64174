/*
 * Scans for Bluetooth classic devices: start takes a listener that gets each device found, with
 * its name and MAC address, then onFinished, and a timeout in seconds.
 */
package com.pax.gl.commhelper;

/**
 * Bluetooth classic scanner
 */
public interface IBtScanner {

    interface IBtDevice {
        String getName();

        void setName(String name);

        /**
         * the MAC address
         */
        String getIdentifier();

        void setIdentifier(String identifier);
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    void start(IBtScannerListener listener, int timeoutInSec);

    void stop();
}
