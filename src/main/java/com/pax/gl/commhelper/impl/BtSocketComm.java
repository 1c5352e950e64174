/*
 * Carries data over a BluetoothSocket that is already connected when handed in, so connect does
 * nothing and the link lasts from construction until disconnect. The constructor, or a later
 * setConnectedSocket, takes the socket's streams and marks the channel connected. recv starts a
 * reader thread that copies socket input into recvBuffer. It then drains that buffer until expLen
 * bytes, the receive timeout, a cancel or a reader error; recvNonBlocking hands over whatever is
 * buffered. A reader error is kept in readException while the buffer stays, so bytes read before
 * it can still be taken.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bluetooth communication over an already connected socket.
 */
class BtSocketComm extends BaseComm{
	private static final String TAG = BtSocketComm.class.getSimpleName();

	private Context context;

	private BluetoothSocket socket;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected = false;

	private volatile boolean recvCancelled;
	
	/**
	 * If getting either stream throws, the error is only printed and connected is not set.
	 */
	public void setConnectedSocket(BluetoothSocket socket){
		this.socket = socket;
		try{
			outputStream = this.socket.getOutputStream();
			inputStream = this.socket.getInputStream();
			connected = true;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public BtSocketComm(Context ctx, BluetoothSocket socket) {
		context = ctx;
		setConnectedSocket(socket);
	}

	@Override
	synchronized public void connect() throws CommException {
		
	}

	@Override
	synchronized public IComm.EConnectStatus getConnectStatus() {
		if (connected) {
			return IComm.EConnectStatus.CONNECTED;
		} else {
			return IComm.EConnectStatus.DISCONNECTED;
		}
	}

	@Override
	synchronized public void disconnect() throws CommException {
		try {
			GLCommDebug.debug(TAG, "closing...");
			// The socket is closed also when getting its streams failed; the references are
			// dropped in either case.
			if(socket != null){
				socket.close();
				GLCommDebug.debug(TAG, "socket closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(4);
		} finally {
			socket = null;
			inputStream = null;
			outputStream = null;
			connected = false;
			GLCommDebug.debug(TAG, "close finally");
		}
	}

	@Override
	synchronized public void send(byte[] data) throws CommException {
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
		// recv does not check connected; an expLen of zero or less returns an empty array before
		// any reader starts.
		if (expLen <= 0) {
			return new byte[0];
		}

		// The first call starts a reader, as does the first call after a reader error; a running
		// reader is reused.
		startReader();

		byte[] buf = new byte[expLen];

		int len = 0;
		
		try {
			int totalLen = 0;
			long end = System.currentTimeMillis() + getRecvTimeout();
			
			recvCancelled = false;
			
			int cLen = 0;

			// For example, an expLen of 8 with 3 bytes buffered and nothing more before the
			// deadline returns those 3 bytes.
			while (totalLen < expLen && System.currentTimeMillis() < end) {
				if(recvCancelled)
				{
					GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalLen);
					throw new CommException(7);
				}
				
				cLen = recvBuffer.read(buf, totalLen, expLen - totalLen);
				totalLen += cLen;

				// release context to allow reader thread to read
				Thread.yield();

				// A reader error ends the loop once its bytes are all taken: they are returned, and
				// the error, reported as code 3 below, only when there are none.
				if (readException != null && recvBuffer.available() == 0) {
					if (totalLen > 0) {
						break;
					}
					throw readException;
				}
			}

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

	private Exception readException = null;
	private SocketReaderThread readThread = null;
	private RecvBuffer recvBuffer;
	private ConditionVariable readyCondition;

	private void startReader() {
		if (readException != null) {
			readThread = null;
			readException = null;
		}

		if (readThread == null) {
			readyCondition = new ConditionVariable();
			readThread = new SocketReaderThread();
			readThread.start();
			readyCondition.block(2000);
		}
	}

	class SocketReaderThread extends Thread {
		private byte[] readBuffer = new byte[10 * 1024];

		public SocketReaderThread() {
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
				e.printStackTrace();
				// Only readException is set; recvBuffer keeps its bytes for recv, which returns
				// them and reports code 3 only when none are left.
				readException = e;
			}

		}
	}

	@Override
	synchronized public byte[] recvNonBlocking() throws CommException {
		// Returns the buffered bytes, or an empty array before recv has ever started a reader.
		if (recvBuffer != null) {
			return recvBuffer.read();
		}
		else{
			return new byte[0];
		}
	}

	@Override
	synchronized public void reset() {
		if (recvBuffer != null) {
			recvBuffer.reset();
		}
	}

	@Override
	public void cancelRecv() {
		// recv clears this flag on entry, so only a cancel made during a running recv stops it,
		// with code 7.
		recvCancelled = true;
	}
}
