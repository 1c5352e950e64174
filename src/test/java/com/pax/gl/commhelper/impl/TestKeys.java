package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The key material in keys.p12: "ca", "server" (signed by ca, chain server then ca), "other"
 * (self-signed) and "leaf" (signed by server, which is no CA; chain leaf, server, ca), the last three
 * for CN=127.0.0.1.
 */
final class TestKeys {
	static final char[] PASSWORD = "changeit".toCharArray();

	static KeyStore all() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = TestKeys.class.getResourceAsStream("/keys.p12")) {
			keys.load(in, PASSWORD);
		}
		return keys;
	}

	/** a server's TLS context presenting the key under alias */
	static SSLContext serverContext(String alias) throws Exception {
		KeyStore all = all();
		KeyStore one = KeyStore.getInstance("PKCS12");
		one.load(null, null);
		one.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** a key store whose trust store holds the certificate under alias */
	static ISslKeyStore trusting(PaxGLComm factory, String alias) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(alias, all().getCertificate(alias));
		ISslKeyStore keyStore = factory.createSslKeyStore();
		keyStore.setTrustStore(trust);
		return keyStore;
	}
}
