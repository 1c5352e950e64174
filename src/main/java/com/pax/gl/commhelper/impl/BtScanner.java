/*
 * Runs one classic Bluetooth discovery at a time through a shared instance and reports each named,
 * non-LE device once. start registers a broadcast receiver for found devices and for discovery
 * finishing, then starts a thread running runDiscovery. runDiscovery starts adapter discovery and
 * polls every 10 ms until the timeout, stopRequested or a disabled adapter ends the loop. The
 * receiver restarts discovery when a round ends with more than a second left. At the end
 * runDiscovery unregisters the receiver, calls stop, nulls scanThread and posts onFinished through
 * the handler, which also delivers discoveries.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

/**
 * 类名称 :BT设备搜索实现
 */
class BtScanner implements IBtScanner {

    /**
     * Built without a Looper argument, so listener callbacks run on the Looper of the thread that
     * first calls getInstance.
     */
    private Handler handler = new Handler();
    /**
     * Per-scan list of reported devices used to skip repeated addresses; start recreates it and
     * stop empties it.
     */
    private ArrayList<BtDevice> devices;
    private BluetoothAdapter adapter;
    private Context context;
    /**
     * Set by runDiscovery and read by the receiver to decide whether a finished discovery round is
     * restarted.
     */
    private long deadline;
    private static BtScanner instance;
    /**
     * Non-null from start until runDiscovery ends; start refuses a new scan while it is set, and
     * stop raises stopRequested only when it is.
     */
    private Thread scanThread;
    /**
     * Volatile because stop and the receiver run on threads other than the polling loop that reads
     * it.
     */
    private volatile boolean stopRequested;
    private IBtScannerListener listener;
    private long timeout;// in s

    private BtScanner() {
    }

    private static final String TAG = BtScanner.class.getSimpleName();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 单例模式获取BT Scanner实例
     *
     * @return BT Scanner
     */
    public static synchronized BtScanner getInstance() {
        if (instance == null) {
            instance = new BtScanner();
        }
        return instance;
    }

    /**
     * A repeat start while a scan runs is ignored, and the new listener is not notified.
     */
    @Override
    public synchronized void start(final IBtScannerListener listener, int timeoutInSec) {
        //first check if already start scan
        if (scanThread != null) {
            GLCommDebug.warn(TAG, "Scanning is already in progress, ignore current operation!");
            return;
        }

        GLCommDebug.debug(TAG, "start scanning...");

        devices = new ArrayList<>();
        // Fetched again on every start.
        adapter = BluetoothAdapter.getDefaultAdapter();

        //first check if enable
        if (!adapter.isEnabled()) {
            GLCommDebug.error(TAG, "please enable bt firstly!");
            if (listener != null) {
                // deliver the result on the handler's thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }
            return;
        }

        // One receiver is registered for both actions, and runDiscovery unregisters it once when
        // the scan ends.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);

        //start scan
        scanThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runDiscovery();
            }
        });

        // Set before the thread starts, so runDiscovery and the receiver see this scan's listener
        // and timeout.
        this.listener = listener;
        this.timeout = timeoutInSec;
        // Reset for each scan, because the stop() at the end of the previous scan leaves it true.
        // Reset here, not in the thread, so that a stop right after start is not lost.
        stopRequested = false;
        scanThread.start();
    }

    /**
     * Cancelling discovery makes the platform broadcast ACTION_DISCOVERY_FINISHED, and the raised
     * flag makes the receiver stop instead of restarting; the polling loop then exits within about
     * 10 ms.
     */
    @Override
    public synchronized void stop() {
        if (devices != null) {
            devices.clear();
        }

        if (adapter != null) {
            adapter.cancelDiscovery();
        }

        // the scan thread sees the flag and finishes the scan
        if (scanThread != null) {
            stopRequested = true;
        }
    }

    /**
     * Runs on the scan thread for the whole scan; a discovery already in progress is cancelled so
     * that a fresh one begins.
     */
    private void runDiscovery() {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();

        // Example: a 12 s timeout puts the deadline 12000 ms from now.
        deadline = System.currentTimeMillis() + timeout * 1000;
        while (!stopRequested && System.currentTimeMillis() < deadline) {
            // poll every 10 ms
            SystemClock.sleep(10);

            // stop if the adapter gets disabled
            if (!adapter.isEnabled()) {
                GLCommDebug.warn(TAG, "bt adapter disabled, quit scanning!");
                break;
            }
        }

        // unregister the receiver registered in start()
        GLCommDebug.debug(TAG, "unregisterReceiver...");

        try {
            // may report exception
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancels any running discovery and empties the device list; scanThread is nulled
        // afterwards, so start can accept a new scan.
        stop();
        scanThread = null;
        // onFinished is posted once for each scan that got past the enabled check.
        if (listener != null) {
            // deliver the result on the handler's thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }

    /**
     * Holds the name and address captured when the device was found.
     */
    private class BtDevice implements IBtDevice {
        private String name;
        private String address;

        public BtDevice(String name, String address) {
            this.name = name;
            this.address = address;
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
            address = identifier;
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are not recorded, so the address can still be reported if a
                // later broadcast carries a name.
                if (device.getName() == null || device.getName().isEmpty()) {
                    GLCommDebug.warn(TAG, "scanned device " + device.getAddress() + " with empty name ("
                            + device.getName() + "), ignore it, may report later!");
                    return;
                }

                int currentapiVersion = Build.VERSION.SDK_INT;
                GLCommDebug.warn(TAG, "currentapiVersion=" + currentapiVersion);
                // BluetoothDevice.getType exists from API 18; there LE-only and unknown types are
                // skipped, while older systems report every named device.
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int deviceType = device.getType();
                    if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                        GLCommDebug.warn(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress()
                                + " ignore it");
                        return;
                    } else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        GLCommDebug.warn(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                    } else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        GLCommDebug.warn(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                    } else {
                        GLCommDebug.warn(TAG, "Unknow type");
                        return;
                    }
                }

                // check whether already discovered
                for (IBtDevice dev : devices) {
                    if (dev.getIdentifier().equals(device.getAddress())) {
                        GLCommDebug.warn(TAG, device.getName() + "  " + device.getAddress()
                                + " already scanned! ignore it");
                        return;
                    }
                }

                // Recorded before posting, so later broadcasts for the same address are skipped.
                final BtDevice btDevice = new BtDevice(device.getName(), device.getAddress());
                devices.add(btDevice);
                if (listener != null) {
                    // deliver the result on the handler's thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A discovery round can end before the deadline, and it is restarted while more
                // than 1000 ms remain. Example: with 4000 ms left the adapter restarts; with 800
                // ms left stop raises the flag and the polling loop finishes.
                long timeLeft = deadline - System.currentTimeMillis();
                GLCommDebug.debug(TAG, "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
                if (timeLeft > 1000 && !stopRequested) {
                    if (adapter != null) {
                        GLCommDebug.debug(TAG, "restart scanning");
                        adapter.startDiscovery();
                    } else {
                        GLCommDebug.error(TAG, "should NOT happen!");
                        stop();
                    }
                } else {
                    GLCommDebug.debug(TAG, "stop scan");
                    stop();
                }
            }
        }
    };

}
