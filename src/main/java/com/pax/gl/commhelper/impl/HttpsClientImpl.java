/*
 * Sends the same requests as HttpClientImpl, but each new client gets an "https" scheme backed by
 * a socket factory built over this key store, on default port 443.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTPS client: the HTTP client with CommSslSocketFactoryExt as its "https" scheme. A null key
 * store means the platform's default trust.
 */
class HttpsClientImpl extends HttpClientImpl implements IHttpsClient {
	private ISslKeyStore keyStore;

	public HttpsClientImpl(Context context, ISslKeyStore keyStore) {
		super(context);
		this.keyStore = keyStore;
	}

	@Override
	DefaultHttpClient createClient() throws Exception {
		DefaultHttpClient client = super.createClient();
		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", new CommSslSocketFactoryExt(keyStore), 443));
		return client;
	}
}
