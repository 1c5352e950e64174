/*
 * Adapts a SerialPort, built from a device path and an attribute string, to the common link
 * interface. connect always builds a fresh SerialPort and closes any previous one, and the other
 * calls act on whichever port is current. disconnect drops the port, so send and receive fail
 * until the next connect. Port failures are logged and rethrown as CommException with code 1 for
 * connect, 2 for send and 3 for either receive call, while status, reset and cancel swallow them.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.serial.api.SerialPort;

/**
 * Serial port communication.
 */
public class CommSerialPort extends BaseComm implements ICommSerialPort {

	private static final String LOG_TAG = "CommSerialPort";

	/**
	 * Null before the first connect and after disconnect; every operation checks it first.
	 */
	private SerialPort serialPort = null;
	private String devicePath;
	private String attribute;

	public CommSerialPort(String devicePath, String attribute) {
		this.devicePath = devicePath;
		this.attribute = attribute;
	}

	@Override
	public synchronized void connect() throws CommException {
		GLCommDebug.debug(LOG_TAG, ">>>connect");
		if (serialPort == null) {
			this.serialPort = new SerialPort(devicePath, attribute);
		} else {
			// An existing port is closed before it is replaced, so a reconnect shuts the old
			// device before opening it again.
			this.serialPort.disconnect();
			this.serialPort = null;
			this.serialPort = new SerialPort(devicePath, attribute);
		}

		try {
			this.serialPort.connect();
			GLCommDebug.debug(LOG_TAG, "connect success");
		} catch (Exception e) {
			e.printStackTrace();
			GLCommDebug.error(LOG_TAG, "connect error");
			throw new CommException(1);
		}

	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		if (this.serialPort == null) {
			return IComm.EConnectStatus.DISCONNECTED;
		}

		// An exception from the port during this query is reported as DISCONNECTED instead of
		// being thrown.
		try {
			if (this.serialPort.isConnected()) {
				return IComm.EConnectStatus.CONNECTED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return IComm.EConnectStatus.DISCONNECTED;
	}

	@Override
	public void disconnect() throws CommException {
		GLCommDebug.debug(LOG_TAG, ">>>disconnect");

		if (this.serialPort != null) {
			this.serialPort.disconnect();
			this.serialPort = null;
		}
	}

	@Override
	public synchronized void send(byte[] dataToSend) throws CommException {
		GLCommDebug.debug(LOG_TAG, ">>>send");
		if (this.serialPort == null) {
			throw new CommException(2);
		}

		try {
			this.serialPort.send(dataToSend);
		} catch (Exception e) {
			e.printStackTrace();
			GLCommDebug.error(LOG_TAG, "send error");
			throw new CommException(2);
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug(LOG_TAG, ">>>recv");
		if (this.serialPort == null) {
			throw new CommException(3);
		}

		try {
			// The inherited recvTimeout is pushed to the port before every blocking read, so a
			// change to it takes effect on the next recv.
			this.serialPort.setTransTimeout(recvTimeout);
			return this.serialPort.recv(expLen);
		} catch (Exception e) {
			e.printStackTrace();
			GLCommDebug.error(LOG_TAG, "recv error");
			throw new CommException(3);
		}
	}
	
	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.debug(LOG_TAG, ">>>recvNonBlocking");
		if (this.serialPort == null) {
			throw new CommException(3);
		}

		try {
			return this.serialPort.recvNonBlocking();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}

	@Override
	public synchronized void reset() {
		GLCommDebug.debug(LOG_TAG, ">>>reset");
		try {
			if (this.serialPort != null) {
				this.serialPort.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void cancelRecv() {
		GLCommDebug.debug(LOG_TAG, ">>>cancelRecv");
		try {
			if (this.serialPort != null) {
				this.serialPort.cancelRecv();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
