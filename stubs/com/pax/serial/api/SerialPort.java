/*
 * Stand-in for the device's serial port library (com.pax.serial.api), which is not served.
 * It holds only the members CommSerialPort calls, and does the work on the device path with plain
 * file streams, opened read-write; the line attribute (baud rate and so on) is kept as given and
 * not applied.
 */
package com.pax.serial.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class SerialPort {
	private final String devicePath;
	private final String attribute;
	private RandomAccessFile file;
	private FileInputStream in;
	private FileOutputStream out;
	private int transTimeout = 1000;
	private volatile boolean recvCancelled;

	public SerialPort(String devicePath, String attribute) {
		this.devicePath = devicePath;
		this.attribute = attribute;
	}

	public synchronized void connect() throws IOException {
		if (!new File(devicePath).exists()) {
			throw new IOException("no such device: " + devicePath);
		}
		file = new RandomAccessFile(devicePath, "rw");
		in = new FileInputStream(file.getFD());
		out = new FileOutputStream(file.getFD());
	}

	public synchronized boolean isConnected() {
		return file != null;
	}

	public synchronized void disconnect() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
		in = null;
		out = null;
	}

	public void send(byte[] data) throws IOException {
		checkConnected();
		out.write(data);
		out.flush();
	}

	/**
	 * @param timeout how long recv waits, in ms
	 */
	public void setTransTimeout(int timeout) {
		transTimeout = timeout;
	}

	/**
	 * @return up to expLen bytes: what came by the timeout or by cancelRecv, possibly nothing
	 */
	public byte[] recv(int expLen) throws IOException, InterruptedException {
		checkConnected();
		byte[] buf = new byte[expLen];
		int total = 0;
		long end = System.currentTimeMillis() + transTimeout;
		recvCancelled = false;
		while (total < expLen && !recvCancelled && System.currentTimeMillis() < end) {
			int n = Math.min(in.available(), expLen - total);
			if (n > 0) {
				total += in.read(buf, total, n);
			} else {
				Thread.sleep(10);
			}
		}
		return Arrays.copyOf(buf, total);
	}

	/**
	 * @return what is waiting, without waiting for more
	 */
	public byte[] recvNonBlocking() throws IOException {
		checkConnected();
		byte[] buf = new byte[in.available()];
		int n = in.read(buf);
		return Arrays.copyOf(buf, Math.max(n, 0));
	}

	/**
	 * Discards what is waiting.
	 */
	public void reset() throws IOException {
		recvNonBlocking();
	}

	public void cancelRecv() {
		recvCancelled = true;
	}

	private void checkConnected() throws IOException {
		if (file == null) {
			throw new IOException("not connected: " + devicePath + " (" + attribute + ")");
		}
	}
}
