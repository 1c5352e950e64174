/*
 * Singleton of byte helpers: hex text of a byte array, and a 4-byte int read in either byte order.
 */
package com.pax.gl.commhelper.impl;

/**
 * Byte conversions.
 */
class Convert {
	enum EEndian {
		LITTLE_ENDIAN,
		BIG_ENDIAN,
	}

	private static Convert instance;

	private Convert() {
	}

	static synchronized Convert getInstance() {
		if (instance == null) {
			instance = new Convert();
		}
		return instance;
	}

	/**
	 * @return the bytes as hex text, two digits a byte
	 */
	String bcdToStr(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking gives a value from 0 to 255, so each byte is exactly two digits: {0x0A,
			// 0xFF} gives "0AFF".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the 4-byte int at offset, in the given byte order
	 */
	int intFromByteArray(byte[] data, int offset, EEndian endian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Big endian takes the bytes offset to offset+3 in order and little endian takes them
			// in reverse: 01 02 03 04 gives 0x01020304 or 0x04030201. offset+4 must not pass the
			// end of the array.
			int b = data[offset + (endian == EEndian.BIG_ENDIAN ? i : 3 - i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}
}
