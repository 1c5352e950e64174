package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
	private static final String ATTRIBUTE = "115200,8,n,1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PaxGLComm factory = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

	/** a FIFO, which opened read-write is a loopback line */
	private String loopbackLine() throws Exception {
		String path = new File(folder.getRoot(), "ttyS0").getPath();
		assertEquals(0, new ProcessBuilder("mkfifo", path).start().waitFor());
		return path;
	}

	@Test
	public void loopbackRoundTrip() throws Exception {
		ICommSerialPort port = factory.createSerialPort(loopbackLine(), ATTRIBUTE);
		port.setRecvTimeout(300);
		port.connect();
		assertEquals(IComm.EConnectStatus.CONNECTED, port.getConnectStatus());
		port.send("hello ".getBytes());
		port.send("world".getBytes());
		assertEquals("hello world", new String(port.recv(11)));
		port.send("abc".getBytes());
		// more than was sent: the rest, by the timeout
		assertEquals("abc", new String(port.recv(100)));
		port.disconnect();
		assertEquals(IComm.EConnectStatus.DISCONNECTED, port.getConnectStatus());
	}

	@Test
	public void sendBeforeConnectThrowsCode2AndAMissingDeviceCode1() throws Exception {
		ICommSerialPort port = factory.createSerialPort(loopbackLine(), ATTRIBUTE);
		assertEquals(2, assertThrows(CommException.class, () -> port.send("x".getBytes())).getErrCode());
		ICommSerialPort missing = factory.createSerialPort(new File(folder.getRoot(), "none").getPath(), ATTRIBUTE);
		assertEquals(1, assertThrows(CommException.class, missing::connect).getErrCode());
	}
}
