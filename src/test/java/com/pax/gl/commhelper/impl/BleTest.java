/*
 * Robolectric tests of the BLE channel and the LE scanner built by the factory. Each test starts
 * with the shadow adapter enabled and the LE feature present. The channel test simulates a GATT
 * service, then checks that send splits data into 20-byte writes made one at a time, that recv
 * gathers notifications, that cancelRecv works and that the write type is set; other tests cover
 * the connect timeout, the classic fallback and scan reporting.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pax.gl.commhelper.IBtLeScanner;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * The tests reach the channel's device by calling getRemoteDevice with this same address.
	 */
	private static final String MAC = "00:11:22:33:44:66";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Builds the channels and the scanner under test.
	 */
	private final PaxGLComm factory = PaxGLComm.getInstance(context);
	private BluetoothAdapter adapter;

	/**
	 * createBt gives the BLE channel only when the LE feature is present, so it is turned on here
	 * and turned off in the fallback test.
	 */
	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * The UUIDs are random, so the channel can only pick the characteristics out by their
	 * properties.
	 */
	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
		service.addCharacteristic(c);
		return c;
	}

	@Test
	public void channelConnectsSendsIn20ByteWritesAndReceivesNotifications() throws Exception {
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = characteristic(service, 16);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
		// a write characteristic with another flag beside write is found too
		BluetoothGattCharacteristic write = characteristic(service,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		// When the channel opens a GATT, the service is added as discoverable so that discovery
		// finds it.
		shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

		// true asks for BLE, and with the LE feature present that gives the BleComm channel.
		ICommBt ble = factory.createBt(MAC, true);
		assertTrue(ble instanceof BleComm);
		ble.setRecvTimeout(500);
		// connect blocks until the link is up, so it runs on another thread while this one
		// simulates the connection.
		Future<?> connecting = Executors.newSingleThreadExecutor().submit(() -> {
			ble.connect();
			return null;
		});
		// Waits, polling every 10 ms, until the channel has opened a GATT, because the connection
		// change below needs one.
		while (shadowOf(device).getBluetoothGatts().isEmpty()) {
			Thread.sleep(10);
		}
		// the link comes up: services are discovered and the notify descriptor is written
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// get rethrows any failure of connect, so the test fails if connect threw.
		connecting.get();

		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The channel's own callback is kept so the test can wrap it and feed it events directly.
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// each write is done 20 ms later, on another thread; a write while one is in flight is -1
		List<Integer> writes = new ArrayList<>();
		AtomicBoolean inFlight = new AtomicBoolean();
		// The shadow now calls this wrapper, which records each write and passes the completion on
		// to the channel's callback, so the channel sees every write end.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				writes.add(inFlight.getAndSet(true) ? -1 : c.getValue().length);
				CompletableFuture.delayedExecutor(20, TimeUnit.MILLISECONDS).execute(() -> {
					inFlight.set(false);
					callback.onCharacteristicWrite(g, c, status);
				});
			}
		});
		// 45 bytes go out as 20, 20 and 5 in order, and no -1 means send waited for each
		// completion before the next write.
		ble.send(new byte[45]);
		assertEquals(List.of(20, 20, 5), writes);

		notify.setValue("ab".getBytes());
		callback.onCharacteristicChanged(gatt, notify);
		notify.setValue("cd".getBytes());
		callback.onCharacteristicChanged(gatt, notify);
		// Both notifications are buffered before recv asks for 10 bytes; with only 4 there, recv
		// returns them once the 500 ms timeout passes.
		assertArrayEquals("abcd".getBytes(), ble.recv(10));

		// notifications that come while recv reads lose no byte and add none
		byte[] notified = new byte[10000];
		for (int i = 0; i < notified.length; i++) {
			// Values run from 1 to 251 and repeat with period 251, never 0, so a lost or doubled
			// byte shifts every later one and fails the comparison, and an unfilled zero slot
			// can't pass.
			notified[i] = (byte) (i % 251 + 1);
		}
		// Long enough for all 10000 one-byte notifications to arrive within one recv.
		ble.setRecvTimeout(10000);
		// recv runs on another thread while this one delivers the notifications one byte at a
		// time.
		Future<byte[]> reading = Executors.newSingleThreadExecutor().submit(() -> ble.recv(notified.length));
		for (int i = 0; i < notified.length; i++) {
			notify.setValue(Arrays.copyOfRange(notified, i, i + 1));
			callback.onCharacteristicChanged(gatt, notify);
		}
		assertArrayEquals(notified, reading.get());

		// cancelRecv from another thread ends a long recv with code 7, well before its timeout
		ble.setRecvTimeout(20000);
		long start = System.currentTimeMillis();
		Future<?> receiving = Executors.newSingleThreadExecutor().submit(() -> ble.recv(10));
		// cancelRecv is repeated every 50 ms until recv ends, so a cancel made before recv has
		// started can't leave the test hanging.
		while (!receiving.isDone()) {
			Thread.sleep(50);
			ble.cancelRecv();
		}
		// The CommException reaches the test wrapped in an ExecutionException.
		ExecutionException cancelled = assertThrows(ExecutionException.class, receiving::get);
		assertEquals(7, ((CommException) cancelled.getCause()).getErrCode());
		// Far below the 20000 ms timeout, so recv ended because of the cancel.
		assertTrue(System.currentTimeMillis() - start < 5000);

		// The write characteristic has the write and read properties, and 1 means write in
		// ICommBt's terms.
		assertEquals(1, ble.getBleWriteTypeSupported());
		ble.setBleWriteType(ICommBt.WriteType.WRITE_TYPE_DEFAULT);
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, write.getWriteType());
	}

	@Test
	public void connectThatNoDiscoveryAnswersThrowsCode1AtTheTimeoutAndClosesTheGatt() {
		ICommBt ble = factory.createBt(MAC, true);
		ble.setConnectTimeout(300);
		assertEquals(1, assertThrows(CommException.class, ble::connect).getErrCode());
		assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void withoutTheLeFeatureTheClassicChannelIsGiven() {
		// The same createBt call as in the first test, this time with the LE feature off.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(factory.createBt(MAC, true) instanceof BleComm);
	}

	@Test
	public void scanReportsEachNamedDeviceOnceAndFinishesOnStopOrTimeout() throws Exception {
		List<String> heard = new ArrayList<>();
		IBtLeScanner.IBtLeScannerListener listener = new IBtLeScanner.IBtLeScannerListener() {
			@Override
			public void onDiscovered(IBtLeScanner.IBtLeDevice device) {
				heard.add(device.getName());
			}

			@Override
			public void onFinished() {
				heard.add("finished");
			}
		};
		IBtLeScanner scanner = factory.getBtLeScanner();
		scanner.start(listener, 5);
		BluetoothAdapter.LeScanCallback callback = awaitScanCallback();
		BluetoothDevice a = adapter.getRemoteDevice("00:00:00:00:00:0A");
		shadowOf(a).setName("A");
		// No name is set on this device, so it must not be reported.
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:00:00:00:00:0B");
		callback.onLeScan(a, -50, new byte[0]);
		callback.onLeScan(unnamed, -50, new byte[0]);
		callback.onLeScan(a, -50, new byte[0]);
		// Runs what is queued on the main looper, so reports posted there reach the listener
		// before stop.
		shadowOf(Looper.getMainLooper()).idle();
		scanner.stop();
		// the timeout, once passed, adds no second onFinished
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(List.of("A", "finished"), heard);

		heard.clear();
		// A second scan on the same scanner, this time left to run until its timeout.
		scanner.start(listener, 5);
		awaitScanCallback();
		// Moves the main looper 6 s ahead, past the 5 s timeout, so onFinished is the only thing
		// heard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(List.of("finished"), heard);
	}

	/**
	 * Polls every 10 ms until the scanner has registered its LE scan callback with the shadow
	 * adapter, then returns that single callback so the test can call onLeScan itself.
	 */
	private BluetoothAdapter.LeScanCallback awaitScanCallback() throws InterruptedException {
		while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
			Thread.sleep(10);
		}
		return shadowOf(adapter).getSingleLeScanCallback();
	}
}
