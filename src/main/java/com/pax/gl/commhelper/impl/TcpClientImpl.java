/*
 * TCP channel over a java.net.Socket. connect opens the socket and lets layer wrap it, then
 * setConnectedSocket starts a reader thread that copies incoming bytes into a RecvBuffer. recv and
 * recvNonBlocking take bytes only from that buffer, send writes the socket's output stream
 * directly, and disconnect closes the socket, which also ends the reader. The socket field holds
 * the connection state: null means disconnected.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP client. A reader thread fills a RecvBuffer, which recv, recvNonBlocking and reset use.
 */
class TcpClientImpl extends BaseComm implements ICommTcpClient {
	private static final String TAG = TcpClientImpl.class.getSimpleName();

	/**
	 * Read by layer in subclasses as the TLS host and port; left unset for channels built from an
	 * accepted socket.
	 */
	protected String address;
	protected int port;

	private Socket socket;
	private OutputStream outputStream;
	private RecvBuffer recvBuffer;
	/**
	 * Set by the reader when the stream ends or fails; recv uses it to tell a closed link from a
	 * quiet one.
	 */
	private volatile Exception readException;
	/**
	 * Raised by cancelRecv and disconnect and cleared when recv starts; it is volatile because
	 * those calls come from other threads.
	 */
	private volatile boolean recvCancelled;

	public TcpClientImpl(Context ctx, String address, int port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * The channel over a socket that is already connected, as a server accepted it.
	 */
	TcpClientImpl(Context ctx, Socket connectedSocket) throws IOException {
		// The reader starts at once, so bytes the peer sends before the listener calls recv are
		// kept.
		setConnectedSocket(connectedSocket);
	}

	@Override
	public synchronized void connect() throws CommException {
		// Already connected: nothing is redone.
		if (socket != null) {
			return;
		}
		Socket plain = new Socket();
		try {
			GLCommDebug.debug(TAG, "connecting " + address + ":" + port);
			plain.connect(PaxGLComm.toSocketAddress(address, port), getConnectTimeout());
			// layer runs before the streams are taken, so the reader and send both use the streams
			// of the layered socket.
			setConnectedSocket(layer(plain));
			GLCommDebug.debug(TAG, "connected");
		} catch (Exception e) {
			GLCommDebug.error(TAG, "connect failed: " + e);
			try {
				// Only the plain socket is closed here; a failure of the connect, of layer or of
				// getting the streams ends as code 1.
				plain.close();
			} catch (IOException ignored) {
			}
			throw new CommException(1, e.getMessage());
		}
	}

	/**
	 * Layers a protocol over the connected socket; the plain TCP client uses it as it is.
	 */
	Socket layer(Socket plain) throws Exception {
		return plain;
	}

	private void setConnectedSocket(final Socket connectedSocket) throws IOException {
		// Both streams are fetched before socket is set, so a failure here leaves the channel
		// disconnected.
		final InputStream inputStream = connectedSocket.getInputStream();
		outputStream = connectedSocket.getOutputStream();
		socket = connectedSocket;
		readException = null;
		// Each connection gets a new buffer, so nothing from an earlier connection is returned;
		// its 10 KiB must equal the length of readBuffer below for the room sum to hold.
		final RecvBuffer buffer = new RecvBuffer(10 * 1024);
		recvBuffer = buffer;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] readBuffer = new byte[10 * 1024];
				try {
					while (true) {
						// reads only what the buffer has room for, so no received byte is dropped
						int room;
						// Only this thread adds bytes, so the room found here can only grow before
						// the read: with 10000 of 10240 bytes held, at most 240 bytes are read.
						// While the buffer is full, the closed check every 5 ms ends the thread
						// after disconnect.
						while ((room = readBuffer.length - buffer.available()) == 0) {
							if (connectedSocket.isClosed()) {
								throw new IOException("closed");
							}
							Thread.sleep(5);
						}
						int len = inputStream.read(readBuffer, 0, room);
						if (len < 0) {
							// End of stream becomes an exception, so it reaches readException like
							// any read failure.
							throw new IOException("closed by peer");
						}
						buffer.write(readBuffer, len);
					}
				} catch (Exception e) {
					GLCommDebug.debug(TAG, "reader ended: " + e);
					readException = e;
				}
			}
		}).start();
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		// A socket held means connected, so a link the peer has closed still reads CONNECTED until
		// disconnect.
		return socket != null ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
	}

	@Override
	public void disconnect() throws CommException {
		// Not synchronized, so it can run while recv holds the lock: this flag ends that recv with
		// code 7, and closing the socket ends the reader.
		recvCancelled = true;
		try {
			if (socket != null) {
				socket.close();
				GLCommDebug.debug(TAG, "closed");
			}
		} catch (Exception e) {
			GLCommDebug.error(TAG, "close failed: " + e);
			throw new CommException(4, e.getMessage());
		} finally {
			// Cleared even when close throws, so afterwards the channel reads as disconnected.
			socket = null;
			outputStream = null;
		}
	}

	/**
	 * Shares the lock with recv, so a send from another thread waits until a running recv ends;
	 * without a connection it is code 2 before any write.
	 */
	@Override
	public synchronized void send(byte[] data) throws CommException {
		if (outputStream == null) {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(2);
		}
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (Exception e) {
			GLCommDebug.error(TAG, "send failed: " + e);
			throw new CommException(2, e.getMessage());
		}
	}

	/**
	 * Returns what arrived by the receive timeout, up to expLen bytes. Once the peer has closed,
	 * the bytes left are still returned, and a recv that finds none throws code 3.
	 */
	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		if (socket == null) {
			GLCommDebug.error(TAG, "not connected");
			throw new CommException(3);
		}
		// An expLen of 0 or less skips the loop and gives an empty array at once.
		byte[] buf = new byte[Math.max(expLen, 0)];
		int totalLen = 0;
		long end = System.currentTimeMillis() + getRecvTimeout();
		// Clearing the flag here means a cancelRecv made before this call has no effect.
		recvCancelled = false;
		while (totalLen < expLen && System.currentTimeMillis() < end) {
			if (recvCancelled) {
				GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalLen);
				// Bytes this call has already taken from the buffer are not returned.
				throw new CommException(7);
			}
			// Asks only for what is still missing, so totalLen never passes expLen.
			int cLen = recvBuffer.read(buf, totalLen, expLen - totalLen);
			totalLen += cLen;
			if (cLen == 0) {
				// Worked case: expLen 10 with 4 bytes left and the peer closed returns those 4,
				// and the next recv finds none and throws code 3.
				if (readException != null) {
					if (totalLen > 0) {
						break;
					}
					throw new CommException(3, readException.getMessage());
				}
				try {
					// Polls every 5 ms until bytes come, the timeout passes or a cancel is seen.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new CommException(3, e.getMessage());
				}
			}
		}
		// Trims to what arrived: a timeout with 3 of 10 bytes returns 3 bytes.
		byte[] ret = new byte[totalLen];
		System.arraycopy(buf, 0, ret, 0, totalLen);
		return ret;
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		if (socket == null) {
			GLCommDebug.error(TAG, "not connected");
			throw new CommException(3);
		}
		// Drains everything buffered, or returns an empty array when nothing is there.
		return recvBuffer.read();
	}

	@Override
	public synchronized void reset() {
		// Before any connection there is no buffer, so there is nothing to discard.
		if (recvBuffer != null) {
			recvBuffer.reset();
		}
	}

	@Override
	public void cancelRecv() {
		// Not synchronized, so it reaches a recv that holds the lock; that recv sees the flag on
		// its next poll, within about 5 ms.
		recvCancelled = true;
	}
}
