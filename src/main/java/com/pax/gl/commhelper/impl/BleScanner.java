/*
 * Runs one BLE scan at a time through a shared instance and reports each named device once to a
 * listener, followed by a finish event. start builds the scan callback, checks BLE support, the
 * adapter and whether it is enabled, and then hands the actual startLeScan to a new thread.
 * setScanning either starts the scan and posts a timeout on the handler, or, when stop calls it,
 * ends the scan early. Both ending paths report onFinished and call clear(), which empties the
 * per-scan list and nulls scanThread so that start accepts a new scan. setContext must be called
 * before start.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pax.gl.commhelper.IBtLeScanner;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 功能描述：only scan ble devices
 *
 */
@SuppressLint("NewApi")
class BleScanner implements IBtLeScanner {


    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that first calls
     * getInstance; discoveries and the timeout are delivered there.
     */
    private Handler mHandler = new Handler();

    private static BleScanner instance;

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Non-null while a scan runs; start ignores calls until clear() nulls it.
     */
    private Thread scanThread;
    private IBtLeScannerListener listener;
    /**
     * In seconds; setScanning multiplies it by 1000, so 10 gives a 10000 ms timeout.
     */
    private long scanTimeout;
    /**
     * Kept so that a manual stop can cancel the pending timeout.
     */
    private Runnable stopRunnable;


    /**
     * Per-scan list used to skip addresses already reported. Emptied when the scan ends. The scan
     * callback reads it while a stop or the timeout may clear it on another thread.
     */
    private CopyOnWriteArrayList<LeDevice> scannedDevices;
    private BluetoothAdapter.LeScanCallback leScanCallback;


    private BleScanner() {
    }

    /**
     * Must be set before start, which reads the context for the feature check and the Bluetooth
     * service.
     */
    public void setContext(Context context) {
        this.context = context;
    }


    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }


    /**
     * A second start while a scan runs is ignored, and its listener gets no callback.
     */
    @Override
    public synchronized void start(final IBtLeScannerListener btScanListener, int timeoutInSec) {
        //first check if already start scan
        if (scanThread != null) {
            GLCommDebug.warn("BluetoothLeScan", "Scanning is already in progress, ignore current operation!");
            return;
        }

        GLCommDebug.debug("BluetoothLeScan", "start scanning...");

        scannedDevices = new CopyOnWriteArrayList<>();
        scanTimeout = timeoutInSec;
        listener = btScanListener;

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                //skip devices without a name
                if (device.getName() == null || device.getName().isEmpty()) {
                    GLCommDebug.warn("BluetoothLeScan", "scanned device " + device.getAddress() + " with empty name ("
                            + device.getName() + "), ignore it, may report later!");
                    return;
                }

                //check whether already discovered
                for (IBtLeDevice dev : scannedDevices) {
                    if (dev.getIdentifier().equals(device.getAddress())) {
                        GLCommDebug.warn("BluetoothLeScan", device.getName() + "  " + device.getAddress()
                                + " already scanned! ignore it");
                        return;
                    }
                }

                LeDevice btDevice = new LeDevice();
                btDevice.setIdentifier(device.getAddress());
                btDevice.setName(device.getName());

                // Recorded before the post, so a quick repeat advertisement is already filtered.
                scannedDevices.add(btDevice);

                if (btScanListener != null) {
                    // deliver the result on the handler's thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btScanListener.onDiscovered(btDevice);
                        }
                    });
                }
            }
        };

        //first check if support BLE
        if (!BleComm.hasBleFeature(context)) {
            GLCommDebug.error("BluetoothLeScan", "the system not support ble");
            // These failure paths call onFinished directly on the caller's thread, not through the
            // handler, and leave scanThread null.
            btScanListener.onFinished();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        if (adapter == null) {
            btScanListener.onFinished();
            return;
        }

        //then check if enable
        if (!adapter.isEnabled()) {
            GLCommDebug.error("BluetoothLeScan", "please enable bt firstly!");
            btScanListener.onFinished();
            return;
        }

        //start scan
        scanThread = new Thread(new Runnable() {

            @Override
            public void run() {
                setScanning(true);
            }
        });
        // The new thread blocks in setScanning until start returns and frees the lock.
        scanThread.start();

    }

    /**
     * Runs the stop branch of setScanning, which reports onFinished and clears state; with no scan
     * running it does nothing.
     */
    @Override
    public synchronized void stop() {
        // Only a running scan is stopped, so onFinished is not reported twice.
        if (adapter != null && scanThread != null) {
            setScanning(false);
            adapter.cancelDiscovery();
            clear();
        }

    }

    /**
     * Both ending paths call onFinished and clear(). Removing the timeout runnable on a manual
     * stop prevents a second onFinished. Synchronized with stop, so a scan thread that a stop has
     * already ended begins nothing.
     */
    private synchronized void setScanning(boolean isStart) {
        // A thread from an earlier start also finds a different thread recorded once a newer start
        // has replaced scanThread.
        if (isStart && scanThread != Thread.currentThread()) {
            return;
        }
        if (isStart) {
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    // Timeout path, run on the handler's thread scanTimeout seconds after the scan
                    // began.
                    adapter.stopLeScan(leScanCallback);
                    listener.onFinished();
                    clear();
                }
            };
            mHandler.postDelayed(stopRunnable, scanTimeout * 1000);
            adapter.startLeScan(leScanCallback);
        } else {
            adapter.stopLeScan(leScanCallback);
            mHandler.removeCallbacks(stopRunnable);
            listener.onFinished();
            clear();
        }

    }

    /**
     * Nulling scanThread is what lets the next start proceed.
     */
    private void clear() {
        if (scannedDevices != null) {
            scannedDevices.clear();
        }

        if (scanThread != null) {
            scanThread = null;
        }
    }

    /**
     * Plain holder for a scanned device; the identifier is its Bluetooth address.
     */
    private class LeDevice implements IBtLeDevice {

        /**
         * device name
         */
        private String name;

        /**
         * device mac address
         */
        private String address;

        public LeDevice() {
        }


        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getIdentifier() {
            return address;
        }

        @Override
        public void setIdentifier(String identifier) {
            this.address = identifier;
        }
    }
}
