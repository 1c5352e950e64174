package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ITcpServer;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TcpTest {
	private final PaxGLComm factory = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void clientRoundTripThroughEchoServer() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (Exception ignored) {
				}
			}).start();
			ICommTcpClient client = factory.createTcpClient("127.0.0.1", server.getLocalPort());
			client.setRecvTimeout(1000);
			client.connect();
			assertEquals(IComm.EConnectStatus.CONNECTED, client.getConnectStatus());
			client.send("hello ".getBytes());
			client.send("world".getBytes());
			assertEquals("hello world", new String(client.recv(11)));
			client.send("abc".getBytes());
			// more than arrived: the part that came by the timeout
			assertEquals("abc", new String(client.recv(100)));
			// 16 KiB, more than the receive buffer holds, all arrived before the recv: none is lost
			byte[] big = new byte[16384];
			for (int i = 0; i < big.length; i++) {
				big[i] = (byte) (i % 251);
			}
			client.send(big);
			Thread.sleep(300);
			assertArrayEquals(big, client.recv(16384));
			client.disconnect();
			assertEquals(IComm.EConnectStatus.DISCONNECTED, client.getConnectStatus());
		}
	}

	@Test
	public void connectWithNobodyListeningThrowsCode1() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		ICommTcpClient client = factory.createTcpClient("127.0.0.1", port);
		assertEquals(1, assertThrows(CommException.class, client::connect).getErrCode());
	}

	@Test
	public void serverServesEachConnectionOnAtMostMaxTaskNumWorkers() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		AtomicInteger active = new AtomicInteger();
		AtomicInteger maxActive = new AtomicInteger();
		ITcpServer server = factory.createTcpServer(port, 1, comm -> {
			maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
			try {
				comm.setRecvTimeout(2000);
				byte[] request = comm.recv(4);
				Thread.sleep(200);
				comm.send(("re:" + new String(request)).getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				active.decrementAndGet();
			}
		});
		server.start();
		try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
			a.getOutputStream().write("aaaa".getBytes());
			b.getOutputStream().write("bbbb".getBytes());
			assertEquals("re:aaaa", readFully(a, 7));
			assertEquals("re:bbbb", readFully(b, 7));
			// the connection is closed when the listener returns
			assertEquals(-1, a.getInputStream().read());
			assertEquals(1, maxActive.get());
			// a port already taken can't be listened on
			ITcpServer second = factory.createTcpServer(port, 1, comm -> { });
			assertEquals(1, assertThrows(CommException.class, second::start).getErrCode());
		} finally {
			server.stop();
		}
	}

	private static String readFully(Socket socket, int len) throws Exception {
		byte[] buf = new byte[len];
		new DataInputStream(socket.getInputStream()).readFully(buf);
		return new String(buf);
	}
}
