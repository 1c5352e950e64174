package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;

@RunWith(RobolectricTestRunner.class)
public class SslTest {
	private final PaxGLComm factory = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

	/** a TLS echo server on 127.0.0.1 presenting the key under alias */
	private static ServerSocket echoServer(String alias) throws Exception {
		ServerSocket server = TestKeys.serverContext(alias).getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch (Exception ignored) {
			}
		}).start();
		return server;
	}

	private String roundTrip(String serverAlias, ISslKeyStore keyStore) throws Exception {
		try (ServerSocket server = echoServer(serverAlias)) {
			ICommSslClient client = factory.createSslClient("127.0.0.1", server.getLocalPort(), keyStore);
			client.setRecvTimeout(2000);
			client.connect();
			try {
				client.send("ping".getBytes());
				return new String(client.recv(4));
			} finally {
				client.disconnect();
			}
		}
	}

	private ISslKeyStore trustingChain(String... aliases) throws Exception {
		KeyStore all = TestKeys.all();
		Certificate[] chain = new Certificate[aliases.length];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = all.getCertificate(aliases[i]);
		}
		ISslKeyStore keyStore = factory.createSslKeyStore();
		keyStore.setTrustCertificateChain(chain);
		return keyStore;
	}

	@Test
	public void roundTripWithServerTheTrustStoreHolds() throws Exception {
		assertEquals("ping", roundTrip("server", TestKeys.trusting(factory, "ca")));
	}

	@Test
	public void untrustedServerMakesConnectThrowCode1() {
		CommException e = assertThrows(CommException.class, () -> roundTrip("other", TestKeys.trusting(factory, "ca")));
		assertEquals(1, e.getErrCode());
	}

	@Test
	public void serverSignedByATrustedNonCaCertificateIsRefused() {
		// leaf is signed by server, an end-entity certificate that the trusted ca signed
		CommException e = assertThrows(CommException.class, () -> roundTrip("leaf", TestKeys.trusting(factory, "ca")));
		assertEquals(1, e.getErrCode());
	}

	@Test
	public void trustedChainGivenOutOfOrderIsSortedAndAccepted() throws Exception {
		assertEquals("ping", roundTrip("server", trustingChain("ca", "server")));
	}

	@Test
	public void trustedChainWhoseLinksDontSignEachOtherIsRefused() {
		CommException e = assertThrows(CommException.class, () -> roundTrip("server", trustingChain("server", "other")));
		assertEquals(1, e.getErrCode());
	}
}
