/*
 * Runs an RFCOMM server: start opens the server socket and a thread that accepts links and queues
 * each one on a fixed pool, where serve runs the listener and then closes the link. stop closes
 * the server socket, which ends the accept loop, and interrupts the pool. The accept thread holds
 * the socket and the pool it started with, so stop can clear the fields at once.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth server: listens on RFCOMM with the SPP UUID and hands each accepted link, as a
 * BtSocketComm, to the listener on one of at most maxTaskNum worker threads, closing it when the
 * listener returns.
 */
class BtServerImpl implements IBtServer {
	private static final String TAG = BtServerImpl.class.getSimpleName();
	/**
	 * The Serial Port Profile UUID, the one that SPP clients connect to.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context;
	private int maxTaskNum;
	private IListener listener;
	private BluetoothServerSocket serverSocket;
	private ExecutorService workers;

	public BtServerImpl(Context context, int maxTaskNum, IListener listener) {
		this.context = context;
		this.maxTaskNum = maxTaskNum;
		this.listener = listener;
	}

	@Override
	public synchronized void start() throws CommException {
		// Already listening: a second start does nothing, so only one accept thread runs per
		// server socket.
		if (serverSocket != null) {
			return;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Without an enabled adapter there is nothing to listen on, and this is reported as
			// code 1 like any other listen error.
			if (adapter == null || !adapter.isEnabled()) {
				throw new IOException("bluetooth is not available or not enabled");
			}
			// TAG doubles as the service record name.
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
		} catch (IOException e) {
			GLCommDebug.error(TAG, "can't listen: " + e);
			throw new CommException(1, e.getMessage());
		}
		GLCommDebug.debug(TAG, "listening");
		final BluetoothServerSocket server = serverSocket;
		// The pool has maxTaskNum threads, and any further links wait in its queue until a thread
		// is free.
		final ExecutorService pool = workers = Executors.newFixedThreadPool(maxTaskNum);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// accept blocks until a link comes in; when stop closes the server socket,
						// accept throws and this loop ends.
						final BluetoothSocket socket = server.accept();
						// After stop has shut the pool down, execute throws, and the catch below
						// ends the loop in that case too.
						pool.execute(new Runnable() {
							@Override
							public void run() {
								serve(new BtSocketComm(context, socket));
							}
						});
					}
				} catch (Exception e) {
					GLCommDebug.debug(TAG, "accept ended: " + e);
				}
			}
		}).start();
	}

	private void serve(IComm comm) {
		try {
			// Runs on a pool thread; the finally closes the link whether the listener returns or
			// throws, and a close failure is only logged.
			listener.onConnected(comm);
		} finally {
			try {
				comm.disconnect();
			} catch (CommException e) {
				GLCommDebug.warn(TAG, "close failed: " + e);
			}
		}
	}

	@Override
	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			GLCommDebug.warn(TAG, "close failed: " + e);
		}
		// Cleared even when close failed, so a later start can open a new server socket.
		serverSocket = null;
		if (workers != null) {
			// Interrupts the threads that are still serving links.
			workers.shutdownNow();
			workers = null;
		}
	}
}
