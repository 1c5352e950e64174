/*
 * Circular byte queue: write stores at head+count, wrapping around the array, and read copies from
 * head and advances it. Every method locks on the buffer, so reader threads, callbacks and recv
 * can share it.
 */
package com.pax.gl.commhelper.impl;

/**
 * Thread-safe FIFO of received bytes, filled by reader threads and callbacks. When it is full the
 * oldest bytes give way to the new ones.
 */
class RecvBuffer {
	private static final String TAG = RecvBuffer.class.getSimpleName();

	private final byte[] buffer;
	// index of the oldest byte, and the number of bytes held
	private int head;
	private int count;

	RecvBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	synchronized void write(byte[] data, int len) {
		// Example: with capacity 4 and 3 bytes held, writing 3 bytes drops the 2 oldest and keeps
		// the newest 4.
		if (count + len > buffer.length) {
			GLCommDebug.warn(TAG, "buffer full, dropping " + (count + len - buffer.length) + " old bytes");
		}
		for (int i = 0; i < len; i++) {
			// When full, head moves on to forget the oldest byte before the new one is stored.
			if (count == buffer.length) {
				head = (head + 1) % buffer.length;
				count--;
			}
			buffer[(head + count) % buffer.length] = data[i];
			count++;
		}
	}

	/**
	 * Never blocks.
	 *
	 * @return the number of bytes copied to dst, up to len
	 */
	synchronized int read(byte[] dst, int off, int len) {
		// Takes whatever is there, which may be zero bytes, so callers poll again.
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			dst[off + i] = buffer[(head + i) % buffer.length];
		}
		// Moving head by n, modulo the capacity, frees the space those bytes used.
		head = (head + n) % buffer.length;
		count -= n;
		return n;
	}

	/**
	 * @return all the bytes held, which leaves the buffer empty
	 */
	synchronized byte[] read() {
		byte[] all = new byte[count];
		read(all, 0, count);
		return all;
	}

	synchronized int available() {
		return count;
	}

	synchronized void reset() {
		head = 0;
		count = 0;
	}
}
