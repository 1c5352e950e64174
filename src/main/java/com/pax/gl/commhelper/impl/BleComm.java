/*
 * Connects to one BLE device by address over GATT and exchanges bytes through one write
 * characteristic and one notify characteristic. connect opens the GATT link and waits on a
 * two-count latch; the GATT callback releases it after service discovery and after a descriptor
 * write, and findCharacteristics, called during discovery, picks the characteristics. send splits
 * data into 20-byte chunks and waits for each write callback before writing the next. Notified
 * bytes are appended to a RecvBuffer: recv polls it until the expected length arrives or
 * recvTimeout passes, and recvNonBlocking drains it at once. Most public methods lock the
 * instance, while the callbacks run on another thread and share connectState, recvBuffer and the
 * latches with them.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lint's API-level check is silenced for the whole class, which calls BLE GATT methods that need a
 * newer API level.
 */
@SuppressLint("NewApi")
class BleComm extends BtComm {
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private BluetoothManager bluetoothManager;
    private String address;
    /**
     * Set by connect and nulled by disconnect; while it is null, send throws and disconnect and
     * setNotification return without doing anything.
     */
    private BluetoothGatt gatt;
    /**
     * Non-null only after connect has finished; together with gatt, it makes a repeated connect
     * close the previous link first.
     */
    private String connectedAddress;
    private BluetoothDevice device;
    /**
     * Replaced on each connect by a new buffer built with a size argument of 10 * 1024 = 10240, so
     * bytes left from an earlier link are dropped; null until the first connect, which reset and
     * recvNonBlocking check for.
     */
    private RecvBuffer recvBuffer;
    /**
     * Each instance has its own. findCharacteristics fills them on every service discovery.
     */
    private String writeServiceUuid, writeCharUuid, notifyServiceUuid, notifyCharUuid;
    /**
     * Looked up once and kept: disconnect does not clear them, so later connects reuse the objects
     * found on the first link.
     */
    private BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    /**
     * Written by connect, by disconnect and by the GATT callbacks; the link-loss callback writes
     * it without taking the instance lock.
     */
    private int connectState = CONNECT_STATE_DISCONNECTED;
    /**
     * Created fresh by each connect with a count of two; the callback thread counts it down while
     * connect waits.
     */
    private CountDownLatch connectLatch;
    /**
     * Released by onCharacteristicWrite, so that send writes the next chunk only once the last
     * one is done.
     */
    private volatile CountDownLatch writeLatch;
    /**
     * Applied to the write characteristic when connect first looks it up, and at once by
     * setBleWriteType if the characteristic is already known.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    /**
     * Property bits of the write characteristic, captured when connect looks it up; zero before
     * that, so getBleWriteTypeSupported then reports 0.
     */
    private int properties;

    private static final int CONNECT_STATE_DISCONNECTED = 0;
    private static final int CONNECT_STATE_CONNECTED = 2;

    /**
     * Scratch arrays for onCharacteristicChanged, nulled after each notification is merged.
     */
    private byte[] tempBuf;
    private byte[] mergedBuf;

    /**
     * Volatile because cancelRecv is not synchronized and sets it from another thread while recv
     * loops holding the instance lock.
     */
    private volatile boolean cancelled;

    /**
     * Static so the scanner can use the same check; it logs and returns false when the package
     * manager lacks FEATURE_BLUETOOTH_LE.
     */
    static boolean hasBleFeature(Context context) {
        // check if support ble feature
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            GLCommDebug.warn("BluetoothLeClass", "the system unsupport bluetooth_le");
            return false;
        }
        return true;
    }

    /**
     * Fetches the Bluetooth system service once and takes its adapter; on failure it only logs,
     * leaving bluetoothAdapter null, which connect later turns into a CommException.
     */
    private void initAdapter() {
        // initializes a Bluetooth adapter
        if (bluetoothManager == null) {
            bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                GLCommDebug.error("BluetoothLeClass", "Unable to initialize BluetoothManager.");
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLCommDebug.error("BluetoothLeClass", "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * The adapter is resolved only here, so an instance made while no adapter is available cannot
     * connect later.
     */
    public BleComm(Context context, String address) {
        super(context, address);
        this.context = context;
        this.address = address;

        initAdapter();
    }

    /**
     * Blocks the caller until the GATT link is up, services are found and a descriptor write has
     * completed, or until getConnectTimeout milliseconds pass; a timeout or an interrupt closes
     * the half-open link and throws.
     */
    @Override
    public synchronized void connect() throws CommException {
        if (bluetoothAdapter == null || address == null) {
            GLCommDebug.warn("BluetoothLeClass",
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(1,
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        GLCommDebug.debug("BluetoothLeClass", address);

        // Reconnecting closes the previous GATT link first, so the old link is not left open when
        // gatt is overwritten.
        if (connectedAddress != null && gatt != null) {
            disconnect();
        }

        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            GLCommDebug.debug("BluetoothLeClass", "Device not found.  Unable to connect.");
            throw new CommException(1,
                    "Device not found.  Unable to connect");
        }

        // released by the service discovery and by the descriptor write
        connectLatch = new CountDownLatch(2);

        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.
        GLCommDebug.debug("BluetoothLeClass", "Trying to create a new connection.");
        // gattCallback does the rest of the handshake on the Bluetooth callback thread while this
        // thread waits below.
        gatt = device.connectGatt(context, false, gattCallback);
        boolean connectedInTime = false;
        try {
            // Returns true only when both countdowns arrive in time; if service discovery fails,
            // or no descriptor write completes, the count never reaches zero and this ends as a
            // timeout.
            connectedInTime = connectLatch.await(getConnectTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            GLCommDebug.warn("BluetoothLeClass", "connect await interrupted!");
            disconnect();
            throw new CommException(1,
                    "connect await interrupted");
        }
        if (!connectedInTime) {
            GLCommDebug.error("BluetoothLeClass", "connection timeout!");
            disconnect();
            throw new CommException(1,
                    "connection timeout");
        }

        // Uses the UUIDs that findCharacteristics stored during discovery; the write type chosen
        // earlier by setBleWriteType is applied here.
        if (writeCharacteristic == null) {
            writeCharacteristic = gatt.getService(UUID.fromString(writeServiceUuid))
                    .getCharacteristic(UUID.fromString(writeCharUuid));
            properties = writeCharacteristic.getProperties();
            writeCharacteristic.setWriteType(writeType);
            SystemClock.sleep(200);
        }
        // connectState is set here too, even though onServicesDiscovered has already set it during
        // the handshake.
        connectedAddress = address;
        connectState = CONNECT_STATE_CONNECTED;

        recvBuffer = new RecvBuffer(10 * 1024);

        device.getBondState();
    }

    /**
     * Reflects connectState, which the GATT callback also clears when the remote side drops the
     * link.
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (isConnected()) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    private synchronized boolean isConnected() {
        if (connectState == CONNECT_STATE_CONNECTED)
            return true;
        else
            return false;
    }

    /**
     * Closes and releases the GATT object and does nothing when there is none; the cached
     * characteristics and the receive buffer are left as they are.
     */
    @Override
    public synchronized void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            GLCommDebug.warn("BluetoothLeClass", "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
        gatt.close();
        gatt = null;

        connectedAddress = null;
        connectState = CONNECT_STATE_DISCONNECTED;
    }

    /**
     * Writes data in order, one chunk at a time, each only after onCharacteristicWrite has
     * acknowledged the previous one; an empty array sends nothing.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException {
        if (bluetoothAdapter == null || gatt == null) {
            GLCommDebug.warn("BluetoothLeClass", "BluetoothAdapter not initialized");
            throw new CommException(2);
        }
        int dataLen = 0;
        // Example: 45 bytes go out as chunks of 20, 20 and 5, since at i = 40 the test 60 < 45
        // fails and the remainder 45 - 40 = 5 is used; 40 bytes give exactly two chunks of 20.
        for (int i = 0; i < data.length; i += dataLen) {
            // write the data in chunks of at most 20 bytes
            if ((i + 20) < data.length)
                dataLen = 20;
            else
                dataLen = data.length - i;
            byte[] chunk = new byte[dataLen];
            System.arraycopy(data, i, chunk, 0, chunk.length);

            writeCharacteristic.setValue(chunk);
            // A refused write, or one that is not done within the send timeout, fails the send.
            writeLatch = new CountDownLatch(1);
            boolean written;
            try {
                // The latch exists before the write starts, so a callback that arrives early still
                // releases it; a false return from writeCharacteristic skips the wait. The
                // callback releases the latch whatever its status.
                written = gatt.writeCharacteristic(writeCharacteristic)
                        && writeLatch.await(getSendTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                written = false;
            }
            if (!written) {
                GLCommDebug.warn("BluetoothLeClass", "write failed at " + i);
                throw new CommException(2);
            }
        }
    }

    /**
     * Busy-polls the buffer until expLen bytes arrive or recvTimeout milliseconds pass, then
     * returns what it has; a timeout is not an error, so the result may be shorter than expLen or
     * empty. Example: expLen 100 with 60 bytes buffered by the deadline returns a 60-byte array.
     */
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        if (expLen <= 0) {
            return new byte[0];
        }

        byte[] buf = new byte[expLen];
        int len = 0;
        try {
            int cLen;
            int totalLen = 0;
            long end = System.currentTimeMillis() + recvTimeout;
            // Cleared at the start of each call, so a cancelRecv made before recv begins is
            // discarded.
            cancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {
                if (cancelled) {
                    GLCommDebug.warn("BluetoothLeClass",
                            "recv cancelled! currently recved " + totalLen);
                    throw new CommException(7);
                }
                cLen = recvBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                Thread.yield();
            }
            if (totalLen == 0) {
                GLCommDebug.warn("BluetoothLeClass", "recv nothing");
            }

            len = totalLen;

            byte[] ret = new byte[len];
            System.arraycopy(buf, 0, ret, 0, len);
            return ret;
        } catch (CommException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3,
                    e.getMessage());
        }
    }

    // Implements callback methods for GATT events that the app cares about,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // STATE_CONNECTED only starts discovery, and the connect latch waits for
        // onServicesDiscovered. On a drop only connectState changes; the GATT object stays open
        // until disconnect is called.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                gatt.discoverServices();
                GLCommDebug.debug("BluetoothLeClass", "Connected to GATT server.");
                GLCommDebug.debug("BluetoothLeClass", "Attempting to start service discovery.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectState = CONNECT_STATE_DISCONNECTED;
                GLCommDebug.debug("BluetoothLeClass", "Disconnected from GATT server.");
            }
        }

        // On success it records the characteristics, enables local notification delivery and
        // releases one latch count; on failure nothing counts down, so connect waits out its
        // timeout.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug("BluetoothLeClass", "onServicesDiscovered");
                findCharacteristics(gatt);
                setNotification(true);
                connectState = CONNECT_STATE_CONNECTED;
                connectLatch.countDown();
            } else {
                GLCommDebug.warn("BluetoothLeClass", "onServicesDiscovered received: " + status);
            }
        }

        // Reads are not used, so nothing is done here.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        // Rebuilds the buffer as the old unread bytes followed by the new notification and writes
        // them back in one piece. Example: with 3 bytes available and a 5-byte notification, if
        // recv takes 2 in the meantime, read returns 1 and 1 + 5 = 6 bytes are written back.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The stored UUID came from the same toString call, so the string forms match.
            if (characteristic.getUuid().toString().equals(notifyCharUuid)) {
                // append the notified bytes to the data already buffered
                byte[] notifiedBytes = characteristic.getValue();

                int length = recvBuffer.available();
                tempBuf = new byte[length];
                mergedBuf = new byte[length + notifiedBytes.length];
                // recv may take bytes between available and read, so only what read returns is
                // written back.
                length = recvBuffer.read(tempBuf, 0, length);

                System.arraycopy(tempBuf, 0, mergedBuf, 0, length);
                System.arraycopy(notifiedBytes, 0, mergedBuf, length, notifiedBytes.length);
                recvBuffer.write(mergedBuf, length + notifiedBytes.length);

                tempBuf = null;
                mergedBuf = null;
            }
        }

        // Counts down for any status, so a write that the stack reports as failed still lets send
        // go on to the next chunk.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (writeLatch != null) {
                writeLatch.countDown();
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Every descriptor write counts down; a characteristic with several descriptors counts
        // down more than once, and countDown on a latch already at zero has no effect.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            connectLatch.countDown();
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Enables local delivery of notifications for the notify characteristic; the descriptor writes
     * in findCharacteristics handle the remote side. It is not synchronized: it runs on the
     * callback thread while connect holds the lock and waits on the latch that this callback
     * releases.
     */
    private void setNotification(boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            GLCommDebug.warn("BluetoothLeClass", "BluetoothAdapter not initialized");
            return;
        }

        if (notifyCharacteristic == null) {
            notifyCharacteristic = gatt.getService(UUID.fromString(notifyServiceUuid))
                    .getCharacteristic(UUID.fromString(notifyCharUuid));
        }

        gatt.setCharacteristicNotification(notifyCharacteristic, enabled);
    }

    @Override
    public synchronized void reset() {
        if (recvBuffer != null)
            recvBuffer.reset();
    }

    @Override
    public void cancelRecv() {
        cancelled = true;
    }

    @Override
    public synchronized void setBleWriteType(ICommBt.WriteType wType) {
        switch (wType) {
            case WRITE_TYPE_NO_RESPONSE:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (writeCharacteristic != null) {
                    writeCharacteristic.setWriteType(writeType);
                }
                break;
            case WRITE_TYPE_DEFAULT:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (writeCharacteristic != null) {
                    writeCharacteristic.setWriteType(writeType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans all services. When several characteristics match, the last one wins, overwriting the
     * UUIDs. Each notify descriptor written here triggers onDescriptorWrite.
     */
    private void findCharacteristics(BluetoothGatt gatt) {
        // Runs on the callback thread; setNotification, called right after, looks up the notify
        // characteristic from the UUIDs stored here.
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // Tested by bit, so other property flags beside notify or write don't matter, and a
                // characteristic that can do both is taken for both.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharUuid = characteristic.getUuid().toString();
                    notifyServiceUuid = service.getUuid().toString();
                    List<BluetoothGattDescriptor> descriptors;
                    descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        // Enable the Notify notification
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        this.gatt.writeDescriptor(descriptor);
                    }
                }
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeServiceUuid = service.getUuid().toString();
                    writeCharUuid = characteristic.getUuid().toString();
                }
            }
        }
    }

    /**
     * Returns whatever the buffer holds without waiting, or an empty array before the first
     * connect.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        if (recvBuffer != null)
            return recvBuffer.read();
        else {
            return new byte[0];
        }
    }

    /**
     * Bit 1 means write with response and bit 2 write without response; a characteristic with both
     * properties gives 1 | 2 = 3, and 0 is returned before the first connect.
     */
    @Override
    public int getBleWriteTypeSupported() {
        int retVal = 0;
        // map the write properties of the write characteristic to the supported flags
        if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            retVal |= 1;
        }

        if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            retVal |= 2;
        }

        return retVal;
    }
}
