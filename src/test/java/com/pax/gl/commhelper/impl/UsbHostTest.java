package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostTest.ShadowPeerConnection.class)
public class UsbHostTest {
	private static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;
	private static Peer peer;

	private final Context context = RuntimeEnvironment.getApplication();
	private final PaxGLComm factory = PaxGLComm.getInstance(context);
	private UsbManager usbManager;

	/** Hands the connection's bulk transfers to the peer, by the endpoint's direction. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowPeerConnection extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
					? peer.out(Arrays.copyOfRange(buffer, offset, offset + length)) : peer.in(buffer, offset, length);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}
	}

	/** The device's side: the framed packet protocol, or raw bytes. */
	static class Peer {
		final boolean framed;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] pending = new byte[0];
		byte[] reply = new byte[0];
		int free = 4096;
		int dataPackets;
		int statusRequests;
		int badChecksums;
		int badSequences;

		Peer(boolean framed) {
			this.framed = framed;
		}

		int out(byte[] p) {
			if (!framed) {
				received.write(p, 0, p.length);
				return p.length;
			}
			int seq = p[0] & 0x0F;
			int type = p[1] & 0x0F;
			if (type == 0) {
				dataPackets++;
				received.write(p, 4, (p[2] & 0xFF) | (p[3] & 0xFF) << 8);
				reply = status(seq);
			} else if (type == 1) {
				int n = Math.min((p[4] & 0xFF) | (p[5] & 0xFF) << 8, pending.length);
				reply = packet(seq, 1, Arrays.copyOf(pending, n));
				pending = Arrays.copyOfRange(pending, n, pending.length);
			} else {
				statusRequests++;
				reply = status(seq);
			}
			if (badChecksums > 0) {
				badChecksums--;
				reply[reply.length - 1] ^= 1;
			} else if (badSequences > 0) {
				badSequences--;
				reply = status(seq + 1);
			}
			return p.length;
		}

		int in(byte[] buffer, int offset, int length) {
			byte[] source = framed ? reply : pending;
			int n = Math.min(length, source.length);
			System.arraycopy(source, 0, buffer, offset, n);
			if (framed) {
				reply = new byte[0];
			} else {
				pending = Arrays.copyOfRange(pending, n, pending.length);
			}
			return n;
		}

		/** status reply: bytes 12-15 the count pending, 16-19 the free space, little-endian */
		byte[] status(int seq) {
			byte[] body = new byte[16];
			for (int i = 0; i < 4; i++) {
				body[8 + i] = (byte) (pending.length >> (8 * i));
				body[12 + i] = (byte) (free >> (8 * i));
			}
			return packet(seq & 0x0F, 2, body);
		}

		static byte[] packet(int seq, int type, byte[] body) {
			byte[] p = new byte[body.length + 4];
			p[0] = (byte) seq;
			p[1] = (byte) type;
			p[2] = (byte) body.length;
			p[3] = (byte) (body.length >> 8);
			System.arraycopy(body, 0, p, 4, body.length);
			byte check = (byte) (seq ^ type);
			for (int i = 2; i < p.length; i++) {
				check ^= p[i];
			}
			p[0] |= check & 0xF0;
			p[1] |= (check << 4) & 0xF0;
			return p;
		}
	}

	@Before
	public void setUp() {
		usbManager = context.getSystemService(UsbManager.class);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
	}

	private UsbDevice attach(int number, int vendorId, int productId, int interfaceClass, boolean permitted) {
		UsbInterface inf = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
		inf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, BULK, 512, 0), new UsbEndpoint(0x81, BULK, 512, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new Parcelable[] {inf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, productId, 0, 0, 0,
				"maker", "product", "1.0", new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	private ICommUsbHost connect(UsbDevice device) throws CommException {
		ICommUsbHost host = factory.createUsbHost();
		host.setUsbDevice(device, device.getInterface(0), BULK);
		host.setRecvTimeout(500);
		host.connect();
		return host;
	}

	@Test
	public void peerDevicesAreListedAndTheLibrarysOwnTold() {
		attach(1, 0x1234, 0x0101, 0xFF, true);
		attach(2, 0x0327, 0x4321, 0x0A, true);
		attach(3, 0x2FB8, 0x1001, 0xFF, true);
		attach(4, 0x2FB8, 0x2001, 0x0A, true);
		attach(5, 0x1111, 0x0101, 0xFF, true);
		List<String> found = new ArrayList<>();
		for (ICommUsbHost.IUsbDeviceInfo info : factory.createUsbHost().getPeerDevice()) {
			found.add(Integer.toHexString(info.getDevice().getVendorId()) + ":" + info.isPaxDevice() + ":"
					+ info.getDeviceInterfaces().size());
		}
		found.sort(null);
		assertEquals(List.of("1111:false:1", "1234:true:1", "2fb8:true:1", "2fb8:true:1", "327:true:1"), found);
	}

	@Test
	public void framedProtocolSendsPacketsOfAtMost508AndReceivesWhatIsPending() throws Exception {
		Peer p = peer = new Peer(true);
		ICommUsbHost host = connect(attach(1, 0x2FB8, 0x1001, 0xFF, true));
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		host.send(data);
		assertEquals(2, p.dataPackets);
		assertArrayEquals(data, p.received.toByteArray());

		p.pending = "pending".getBytes();
		assertArrayEquals("pending".getBytes(), host.recv(100));

		// a reply with a wrong checksum is retried
		p.badChecksums = 1;
		host.send("x".getBytes());
		assertEquals('x', p.received.toByteArray()[600]);
		// a wrong sequence in each of three tries fails the exchange
		p.badSequences = 3;
		p.statusRequests = 0;
		assertEquals(2, assertThrows(CommException.class, () -> host.send("y".getBytes())).getErrCode());
		assertEquals(3, p.statusRequests);
		// a peer with no room takes nothing: the send fails
		p.free = 0;
		assertEquals(2, assertThrows(CommException.class, () -> host.send("z".getBytes())).getErrCode());
		host.disconnect();
	}

	@Test
	public void otherVendorsDeviceTakesRawBulkTransfers() throws Exception {
		Peer p = peer = new Peer(false);
		ICommUsbHost host = connect(attach(5, 0x1111, 0x2222, 0xFF, true));
		host.send("raw".getBytes());
		assertArrayEquals("raw".getBytes(), p.received.toByteArray());
		p.pending = "back".getBytes();
		assertArrayEquals("back".getBytes(), host.recv(10));
	}

	@Test
	public void connectWithoutPermissionOrDeviceThrowsCode1() {
		UsbDevice device = attach(1, 0x2FB8, 0x1001, 0xFF, false);
		ICommUsbHost host = factory.createUsbHost();
		// IComm has no setter for it: shortened so the test needn't wait the default
		((BaseComm) host).permissionTimeout = 500;
		host.setUsbDevice(device, device.getInterface(0), BULK);
		assertEquals(1, assertThrows(CommException.class, host::connect).getErrCode());
		assertEquals(1, assertThrows(CommException.class, factory.createUsbHost()::connect).getErrCode());
	}
}
