package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private final PaxGLComm factory = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

	/** serves "hello" at /, "got " and the request body at /echo, and 404 elsewhere */
	private static String serve(HttpServer server, String scheme) {
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] reply = path.equals("/echo") ? ("got " + new String(body)).getBytes() : "hello".getBytes();
			exchange.sendResponseHeaders(path.equals("/") || path.equals("/echo") ? 200 : 404, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return scheme + "://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void getPostAndNotFound() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			String base = serve(server, "http");
			IHttpClient client = factory.createHttpClient();
			assertEquals("hello", new String(client.get(base + "/")));
			assertEquals("got data", new String(client.post(base + "/echo", "data".getBytes())));
			assertThrows(CommException.class, () -> client.get(base + "/missing"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpsGetTrustsOnlyWhatTheKeyStoreHolds() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TestKeys.serverContext("server")));
		try {
			String base = serve(server, "https");
			assertEquals("hello", new String(factory.createHttpsClient(TestKeys.trusting(factory, "ca")).get(base + "/")));
			IHttpClient untrusting = factory.createHttpsClient(TestKeys.trusting(factory, "other"));
			assertThrows(CommException.class, () -> untrusting.get(base + "/"));
		} finally {
			server.stop(0);
		}
	}
}
