/*
 * TLS client: the TCP connect runs first, then layer wraps the plain socket in TLS before the
 * reader thread starts, so all traffic goes through TLS.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;

import java.net.Socket;

/**
 * TLS over the TCP client. A null key store means the platform's default trust.
 */
class SslClientImpl extends TcpClientImpl implements ICommSslClient {
	private ISslKeyStore keyStore;

	public SslClientImpl(Context ctx, String address, int port, ISslKeyStore keyStore) {
		super(ctx, address, port);
		this.keyStore = keyStore;
	}

	/**
	 * Layers TLS over the connected socket; the factory also verifies the host name.
	 */
	@Override
	Socket layer(Socket plain) throws Exception {
		// true asks that closing the TLS socket also close the plain one; a handshake failure
		// becomes code 1 in connect.
		return new CommSslSocketFactoryExt(keyStore).createSocket(plain, address, port, true);
	}
}
