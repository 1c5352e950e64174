/*
 * TCP server: start binds a ServerSocket and runs an accept thread that queues each connection on
 * a fixed pool of maxTaskNum threads. There each connection is wrapped as a TcpClientImpl, handed
 * to the listener and closed when the listener returns. stop closes the server socket, which ends
 * the accept loop, and interrupts the pool; the accept thread keeps its own references, so the
 * fields can be cleared at once.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ITcpServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP server: accepts on a thread of its own and hands each connection to the listener on one of
 * at most maxTaskNum worker threads, closing it when the listener returns.
 */
class TcpServerImpl implements ITcpServer {
	private static final String TAG = TcpServerImpl.class.getSimpleName();

	private Context context;
	private int port;
	private int maxTaskNum;
	private IListener listener;
	private ServerSocket serverSocket;
	private ExecutorService workers;

	public TcpServerImpl(Context context, int port, int maxTaskNum, IListener listener) {
		this.context = context;
		this.port = port;
		this.maxTaskNum = maxTaskNum;
		this.listener = listener;
	}

	@Override
	public synchronized void start() throws CommException {
		// Already listening: a second start does nothing, so one accept thread serves each server
		// socket.
		if (serverSocket != null) {
			return;
		}
		try {
			// An IOException here, such as the port being in use, becomes code 1.
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			GLCommDebug.error(TAG, "can't listen on " + port + ": " + e);
			throw new CommException(1, e.getMessage());
		}
		GLCommDebug.debug(TAG, "listening on " + port);
		final ServerSocket server = serverSocket;
		// Further connections wait in the pool's queue while all maxTaskNum threads are busy.
		final ExecutorService pool = workers = Executors.newFixedThreadPool(maxTaskNum);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Blocks until a client connects; closing the server socket in stop makes
						// this throw, which ends the loop.
						final Socket socket = server.accept();
						// After stop has shut the pool down, execute throws, and the catch below
						// ends the loop as well.
						pool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									// The channel is built on the worker thread and starts its
									// reader there; if its streams can't be obtained, the listener
									// is not called.
									serve(new TcpClientImpl(context, socket));
								} catch (IOException e) {
									GLCommDebug.error(TAG, "accepted connection unusable: " + e);
								}
							}
						});
					}
				} catch (Exception e) {
					GLCommDebug.debug(TAG, "accept ended: " + e);
				}
			}
		}).start();
	}

	/**
	 * Runs on a worker thread; the finally closes the connection whether the listener returns or
	 * throws, and a close failure is only logged.
	 */
	private void serve(IComm comm) {
		try {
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
		// Cleared even when close failed, so start can listen again later.
		serverSocket = null;
		if (workers != null) {
			// Interrupts the threads still serving connections.
			workers.shutdownNow();
			workers = null;
		}
	}
}
