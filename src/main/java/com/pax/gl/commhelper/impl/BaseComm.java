/*
 * Timeout holder shared by the channels: the subclasses read these values through the getters for
 * connect, send and recv, and each starts at 20000 ms.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;

/**
 * Base of the channels: holds their timeouts, in ms.
 */
abstract class BaseComm implements IComm {
	/**
	 * Stored as given with no check; TcpClientImpl passes it to Socket.connect, where 0 means wait
	 * without limit.
	 */
	protected int connectTimeout = 20 * 1000;
	protected int sendTimeout = 20 * 1000;
	/**
	 * A value of 0 or less makes TcpClientImpl.recv return at once with no bytes, because its
	 * deadline has already passed.
	 */
	protected int recvTimeout = 20 * 1000;
	/**
	 * How long connect waits for the user to grant a USB device permission.
	 */
	protected int permissionTimeout = 20 * 1000;

	@Override
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setSendTimeout(int timeout) {
		sendTimeout = timeout;
	}

	@Override
	public int getSendTimeout() {
		return sendTimeout;
	}

	@Override
	public void setRecvTimeout(int timeout) {
		recvTimeout = timeout;
	}

	@Override
	public int getRecvTimeout() {
		return recvTimeout;
	}
}
