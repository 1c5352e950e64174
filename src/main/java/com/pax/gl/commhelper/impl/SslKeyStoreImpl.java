/*
 * Plain holder of TLS key material: each setter stores the reference it is given and each getter
 * returns it, and all are null until set, so the caller's key stores and array are shared, not
 * copied.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ISslKeyStore;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Holds the key material that CommSslSocketFactoryExt reads.
 */
class SslKeyStoreImpl implements ISslKeyStore {
	private KeyStore keyStore;
	private String keyStorePassword;
	private KeyStore trustStore;
	private Certificate[] trustCertificateChain;

	public SslKeyStoreImpl(Context context) {
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	@Override
	public void setKeyStorePassword(String password) {
		keyStorePassword = password;
	}

	@Override
	public KeyStore getTrustStore() {
		return trustStore;
	}

	@Override
	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	@Override
	public Certificate[] getTrustCertificateChain() {
		return trustCertificateChain;
	}

	@Override
	public void setTrustCertificateChain(Certificate[] chain) {
		// The array itself is kept, so changing its elements afterwards changes the chain held
		// here.
		trustCertificateChain = chain;
	}
}
