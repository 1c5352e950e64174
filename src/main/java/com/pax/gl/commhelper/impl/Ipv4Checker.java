/*
 * Singleton that checks whether a string is a dotted-decimal IPv4 address.
 */
package com.pax.gl.commhelper.impl;

class Ipv4Checker {
	private static Ipv4Checker instance;

	private Ipv4Checker() {
	}

	static synchronized Ipv4Checker getInstance() {
		if (instance == null) {
			instance = new Ipv4Checker();
		}
		return instance;
	}

	/**
	 * @return whether address is four dot-separated decimal numbers from 0 to 255
	 */
	boolean isIpv4(String address) {
		if (address == null) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails.
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			// Allowing at most three digits keeps parseInt in range; "256" fails, while leading
			// zeros such as "01" pass.
			if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}
