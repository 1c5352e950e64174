/*
 * Opens an RFCOMM link to the Bluetooth device whose address the constructor receives, bonding
 * first when the device is unbonded, then moves bytes over the socket's streams. connect bonds by
 * waiting on broadcasts that the receiver turns into bondWaiter signals. It then tries a secure
 * socket once, and insecure ones until connectTimeout passes, takes the streams and starts a
 * reader thread. The reader copies socket input into recvBuffer, which recv and recvNonBlocking
 * drain; a reader error is parked in readException and reported by recv once the buffer is empty.
 * disconnect, whether called directly, from a failed connect attempt or from an ACL disconnect
 * broadcast, closes the socket and clears the link state.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth (RFCOMM) communication channel.
 * <p>
 * Bonds to the remote device if needed and listens for BOND_STATE_CHANGED, PAIRING_REQUEST and ACL_DISCONNECTED
 * broadcasts.
 */
class BtComm extends BaseComm implements ICommBt {
	private static final String TAG = BtComm.class.getSimpleName();

	private Context context;

	// bluetooth transfer
	private String connectedAddress = null;
	/**
	 * Set just before each socket connect attempt and cleared once the link is up; the receiver's
	 * ACL disconnect check matches it as well as connectedAddress.
	 */
	private String connectingAddress = null;

	private String mac;

	private BluetoothDevice remoteDevice = null;
	private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket = null;
	private BluetoothAdapter adapter = null;

	// PIN passed to the bonding routine
	private String pin = "0000";

	/**
	 * The receiver signals it when a bond state change ends in BOND_BONDED or BOND_NONE; connect
	 * waits on it after each bond request.
	 */
	private BondWaiter bondWaiter = new BondWaiter();

	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected = false;

	/**
	 * Set by cancelRecv and disconnect, checked on each pass of recv's loop and cleared when recv
	 * starts, so only a cancel made while a recv is looping ends it, with code 7.
	 */
	private volatile boolean recvCancelled;

	public BtComm(Context ctx, String idString) {
		context = ctx;
		mac = idString;
	}

	/**
	 * try to bond, if failed,throws exception
	 */
	@Override
	synchronized public void connect() throws CommException {
		// A live link is kept only when it goes to this instance's address; otherwise it is closed
		// first, and a failure while closing it does not stop the new connect.
		if (connected) {
			if (mac.equals(connectedAddress)) {
				return;
			}
			else {
				GLCommDebug.debug(TAG, connectedAddress + "-->" + mac + ", close previous link with: " + connectedAddress);
				try {
					disconnect();
				} catch (Exception e) {
					GLCommDebug.debug(TAG, "ignoring disconnect exception!");
				}
			}
		}

		try {
			IntentFilter filter = new IntentFilter();
			
			GLCommDebug.debug(TAG, "connecting bt mac :" + mac);
			adapter = BluetoothAdapter.getDefaultAdapter();

			if (adapter == null) {
				throw new IOException("No bluetooth available!");
			}

			if (!adapter.isEnabled()) {
				throw new IOException("bluttooth is not enabled!");
			}

			remoteDevice = adapter.getRemoteDevice(mac);
			adapter.cancelDiscovery();

			// check bond status
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				// bondResult starts true so the finally block throws only for a false return; when
				// the bond request throws, the catch has already unregistered the receiver and
				// bondResult keeps its earlier true.
				boolean bondResult = true;
				final int MAX_BOND_TRY_COUNTS = 5;
				int tryBondCounts = 0;

				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
				context.registerReceiver(receiver, filter);

				GLCommDebug.debug(TAG, "try bond...");

				// At most five requests are counted, one each time the wait ends with the device
				// back in BOND_NONE; a wait that ends in any state other than BOND_BONDED or
				// BOND_NONE repeats the request without counting it.
				while (tryBondCounts < MAX_BOND_TRY_COUNTS) {
					try {
						bondWaiter.setResultUnKnown();
						bondResult = bondDevice(mac, pin);
						
					} catch (Exception e) {
						e.printStackTrace();
						context.unregisterReceiver(receiver);
						throw new IOException("bluetooth bond exception");
					} finally {
						if (!bondResult) {
							context.unregisterReceiver(receiver);
							throw new IOException("bluetooth bond failed");
						}
					}

					try {
						GLCommDebug.debug(TAG, "waiting for bond result....");
						bondWaiter.waitForResult(60 * 1000, remoteDevice);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						break;
					}

					if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						tryBondCounts++;
						GLCommDebug.warn(TAG, "bt bond none,try again : " + tryBondCounts);
						// The adapter and device objects are fetched again before the next
						// request.
						adapter = BluetoothAdapter.getDefaultAdapter();
						remoteDevice = adapter.getRemoteDevice(mac);
					}
				}
				
				GLCommDebug.debug(TAG, "waked up...");
				context.unregisterReceiver(receiver);

				if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					GLCommDebug.warn(TAG, "bt not bonded");
					throw new IOException("bluetooth not bonded");
				}

				// A device bonded here gets a 5 s pause before the socket is opened; a device that
				// was already bonded goes straight on.
				SystemClock.sleep(5000);
			}

			boolean isRfcommConnectOk = true;

			// The secure socket is tried once; on failure, disconnect closes it, drops the
			// receiver registration and sets recvCancelled.
			try {
				GLCommDebug.debug(TAG, "trying createRfcommSocketToServiceRecord...");
				connectingAddress = mac;
				socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
				socket.connect();
			} catch (Exception e) {
				GLCommDebug.error(TAG, "createRfcommSocketToServiceRecord connect failed!");
				isRfcommConnectOk = false;
				// closes the failed socket before another replaces it
				disconnect();
			}

			if (!isRfcommConnectOk) {
				int count = 0;
				
				long end = System.currentTimeMillis() + connectTimeout;
				
				// The deadline is checked only before each attempt, so connects and back-off
				// sleeps can run past it: with connectTimeout 5000 and instant failures, attempts
				// start at about 0, 1 and 3 s, and the loop ends after the 3 s sleep, at about 6
				// s.
				while(System.currentTimeMillis() < end)
				{
					try {
						count++;
						GLCommDebug.warn(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + count);
						connectingAddress = mac;
						socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
						socket.connect();
						isRfcommConnectOk = true;
						GLCommDebug.debug(TAG, "createInsecureRfcommSocketToServiceRecord success");
						break;
					} catch (Exception e) {
						GLCommDebug.error(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
						isRfcommConnectOk = false;
						disconnect();
						SystemClock.sleep(count * 1000); // 1s, 2s, 3s
					}
				}
				
				if(!isRfcommConnectOk)
				{
					throw new CommException(1);
				}
			}

			connectingAddress = null;
			
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			connected = true;

			connectedAddress = mac;
			GLCommDebug.debug(TAG, "BT connected.");

			// When bonding ran here, filter still holds the bond actions, so the receiver hears
			// those as well as ACL disconnects; for a device that was already bonded, it hears
			// only ACL disconnects.
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context.registerReceiver(receiver, filter);

			// Starts a reader only if none is running; disconnect clears readThread, so each new
			// link gets a fresh reader and recvBuffer.
			startReader();
		} catch (Exception e) {
			e.printStackTrace();
			connectingAddress = null;
			// Every failure, including the CommException(1) from the retry loop, leaves here as
			// code 1.
			throw new CommException(1);
		}
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		if (connected) {
			return IComm.EConnectStatus.CONNECTED;
		} else {
			return IComm.EConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public void disconnect() throws CommException {
		try {
			// disconnect is not synchronized, so it can run while a recv on another thread holds
			// the lock; the flag makes that recv stop with code 7.
			recvCancelled = true;
			if (socket != null) {
				socket.close();
				socket = null;
				GLCommDebug.debug(TAG, "bt closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(4);
		} finally {
			// These fields are cleared even when closing fails and code 4 is thrown.
			inputStream = null;
			outputStream = null;
			connected = false;
			connectedAddress = null;
			// The next connect starts a reader of its own.
			readThread = null;
			// unregisterReceiver throws when connect has registered none.
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				GLCommDebug.debug(TAG, "no receiver registered");
			}
			GLCommDebug.debug(TAG, "close finally");
		}
	}

	@Override
	synchronized public void send(byte[] data) throws CommException {
		// Bytes go straight to the socket stream; a missing link or any write failure is code 2.
		if (!connected || outputStream == null) {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(2);
		}

		try {
			outputStream.write(data);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(2);
		}
	}

	/**
	 * receive data, returned buffer length is not guaranteed to be expLen. You have to handle the actual length by
	 * yourself
	 */
	@Override
	synchronized public byte[] recv(int expLen) throws CommException {
		// recvBuffer becomes null when the reader thread stops on an error with no bytes left.
		if (!connected || recvBuffer == null) {
			GLCommDebug.error(TAG, "not connected or recv thread has terminated");
			throw new CommException(3);
		}

		if (expLen <= 0) {
			return new byte[0];
		}

		// The bytes a stopped reader delivered are read through this reference, taken before a new
		// reader replaces recvBuffer.
		RecvBuffer buffer = recvBuffer;
		startReader();

		byte[] buf = new byte[expLen];

		int len = 0;
		
		try {
			int totalLen = 0;
			// The loop ends on a full buffer or at the getRecvTimeout deadline, so an expLen of
			// 100 with only 40 bytes arriving in time returns a 40-byte array.
			long end = System.currentTimeMillis() + getRecvTimeout();
			
			recvCancelled = false;
			
			int cLen = 0;

			while (totalLen < expLen && System.currentTimeMillis() < end) {
				if(recvCancelled)
				{
					GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalLen);
					throw new CommException(7);
				}
				
				// Copies at most the space left, expLen - totalLen, and returns how many bytes it
				// gave.
				cLen = buffer.read(buf, totalLen, expLen - totalLen);
				totalLen += cLen;

				// release context to allow reader thread to read
				Thread.yield();

				// A reader error ends the loop once its bytes are all taken: they are returned, and
				// the error, reported as code 3 below, only when there are none.
				if (readException != null && buffer.available() == 0) {
					if (totalLen > 0) {
						break;
					}
					throw readException;
				}
			}

			// An empty result is logged but returned as a zero-length array, not as an error.
			if (totalLen == 0) {
				GLCommDebug.warn(TAG, "recv nothing");
			}
			
			len = totalLen;
		} catch(CommException ce){
			ce.printStackTrace();
			if(ce.getErrCode() == 7){
				throw ce;
			}
			else {
				throw new CommException(3);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}

		// shrink down buffer size
		byte[] ret = new byte[len];
		System.arraycopy(buf, 0, ret, 0, len);
		buf = null;

		return ret;
	}

	/**
	 * Returns the result of BtUtils.createBond for the current remoteDevice; the bond outcome
	 * arrives later through the receiver.
	 */
	private boolean bondDevice(String mac, String pin) throws Exception {

		GLCommDebug.debug(TAG, "try to bond to " + mac + " with pin " + pin);

		if (BtUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
			return true;
		}

		GLCommDebug.debug(TAG, "createBond failed");
		return false;
	}

	/**
	 * Handles the broadcasts connect registers: bond outcomes wake bondWaiter, pairing requests
	 * are only logged, and an ACL disconnect for the connected or connecting address closes the
	 * link.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					GLCommDebug.debug(TAG, "state bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					GLCommDebug.debug(TAG, "state bonded");
					bondWaiter.setResultKnown();
					break;
				case BluetoothDevice.BOND_NONE:
					GLCommDebug.debug(TAG, "state bond_none");
					// BOND_NONE falls through to default, which only breaks.
					bondWaiter.setResultKnown();
				default:
					break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				GLCommDebug.debug(TAG, "received paring request");

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				GLCommDebug.debug(TAG, "bluetootch disconnected broadcast received for " + device.getAddress());
				GLCommDebug.debug(TAG, "btLastConnectedAddr is " + connectedAddress + ", btConnectingAddr is "
						+ connectingAddress);
				if (device.getAddress().equals(connectedAddress)
						|| device.getAddress().equals(connectingAddress)) {
					try {
						disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GLCommDebug.debug(TAG, "ignored, i'm " + connectedAddress);
				}
			}
		}
	};

	/**
	 * Set by the current reader when it stops; startReader clears it together with readThread, so
	 * the next call starts a new reader.
	 */
	private Exception readException = null;
	private BtReaderThread readThread = null;
	private RecvBuffer recvBuffer;
	private ConditionVariable readyCondition;

	/**
	 * Blocks up to 2000 ms for the new thread to open readyCondition, so the reader is normally
	 * running before recv starts polling; after that time it goes on either way.
	 */
	private void startReader() {
		if (readException != null) {
			readThread = null;
			readException = null;
		}

		if (readThread == null) {
			readyCondition = new ConditionVariable();
			readThread = new BtReaderThread();
			readThread.start();
			readyCondition.block(2000);
		}
	}

	class BtReaderThread extends Thread {
		/**
		 * Each read takes at most 10 KiB. Constructing the thread replaces recvBuffer with one of
		 * the same capacity, so bytes left in the old buffer are reachable only through a
		 * reference taken earlier, as recv does.
		 */
		private byte[] readBuffer = new byte[10 * 1024];

		public BtReaderThread() {
			recvBuffer = new RecvBuffer(readBuffer.length);
		}
		
		@Override
		public void run() {
			Looper.prepare();

			try {
				if(readyCondition != null){
					readyCondition.open();
				}
				while (true) {
					//read blocking
					int len = inputStream.read(readBuffer);
					if (len < 0) {
						throw new IOException("input stream read error: " + len); 
					}
					recvBuffer.write(readBuffer, len);
				}
			} catch (Exception e) {
				// Nulling an empty recvBuffer makes recv and recvNonBlocking throw code 3 from then
				// on; one that holds bytes stays for recv. A reader that disconnect has let go leaves
				// the next link's state alone.
				e.printStackTrace();
				if (readThread == this) {
					readException = e;
					readBuffer = null;
					if (recvBuffer.available() == 0) {
						recvBuffer = null;
					}
				}
			}

		}
	}

	@Override
	synchronized public byte[] recvNonBlocking() throws CommException {
		if (!connected || recvBuffer == null) {
			GLCommDebug.error(TAG, "not connected or recv thread has terminated");
			throw new CommException(3);
		}

		// Returns whatever recvBuffer holds at once; any failure while reading it is code 3.
		try {
			if (recvBuffer != null) {
				return recvBuffer.read();
			}
			else{
				return new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		throw new CommException(3);
	}

	@Override
	synchronized public void reset() {
		// Discards buffered bytes; errors are only printed.
		try {
			if (recvBuffer != null) {
				recvBuffer.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRecv() {
		recvCancelled = true;
	}

	@Override
	synchronized public void setBleWriteType(ICommBt.WriteType writeType) {
	}

	/**
	 * This RFCOMM channel has no write types to choose: the setter does nothing and 0 is reported.
	 */
	@Override
	public int getBleWriteTypeSupported() {
		return 0;
	}
}
