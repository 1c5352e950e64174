/*
 * Drives a USB device from an Android host. It lists attached devices, sorts them into
 * UsbDeviceType kinds by vendor and product ID, gets the user's permission, claims an interface
 * and its endpoints, and then moves bytes either as raw bulk transfers or through a small framed
 * protocol. setUsbDevice must run before connect, which opens the connection and registers a
 * detach receiver. send, recv, recvNonBlocking and reset use the connection and endpoints that
 * connect left behind, and disconnect undoes all of it. The framed protocol keeps its state
 * between calls in sequence, peerSendBufferSize and peerRecvBufferSize.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * USB通信实现
 */
class CommUsbHost extends BaseComm implements ICommUsbHost {

	private static final String TAG = "CommUsbHost";

	/**
	 * Kinds that getPaxDeviceType sorts devices into. The two TRADITIONAL kinds switch on the
	 * framed protocol, the two PAYDROID kinds select the CDC data interface, and USB_OTHER_VENDOR
	 * leaves the caller's interface choice in place.
	 */
	private enum UsbDeviceType {
		USB_OTHER_VENDOR,          // 未识别的其他厂商设备
		USB_PAX_TRADITIONAL_UNREG, // VID=0x1234，PID=0x0101
								   // 显示器、旧款PROLIN、旧款ANDROID设备
		USB_PAX_PAYDROID_UNREG,    // VID=0x0327，PID为任意值的USB设备
								   // 旧款高通(Qualcomm)的ANDROID设备
		USB_PAX_TRADITIONAL_REG,   // VID=0x2FB8，PID最高4位不为2
		                           // 显示器、新款PROLIN
		USB_PAX_PAYDROID_REG,      // VID=0x2FB8，PID最高4位为2
		                           // 新款高通(Qualcomm)的ANDROID设备
	}
	
	/**
	 * Application context taken from the caller's context; it supplies the package manager and the
	 * USB service, and every broadcast receiver here is registered and unregistered on it.
	 */
	private Context appContext = null;

	private UsbManager usbManager = null; // USB Host管理容器
	private UsbDevice usbDevice = null; // 系统枚举出来的USB device
	private UsbInterface claimedInterface = null; // 已经claim的接口
	private UsbInterface pendingInterface = null; // 即将claim的接口

	/**
	 * Transfer type an endpoint must have for findEndpoints to pick it; set by setUsbDevice and
	 * replaced with the bulk type by connect for any recognised device.
	 */
	private int endpointType;
	private UsbEndpoint endpointOut = null; // 端点out
	private UsbEndpoint endpointIn = null; // 端点in
	private UsbDeviceConnection deviceConnection = null; // USB Host connection，通过它实现数据的read write

	/**
	 * Chooses how send, recv, reset and recvNonBlocking move data: true wraps every transfer in
	 * the framed status/data exchange, false issues plain bulk transfers. setUsbDevice sets it
	 * true only for the two TRADITIONAL kinds.
	 */
	private boolean paxProtocolEnabled = true;
	/**
	 * Loop flag for recv and the raw drain in reset; cancelRecv and disconnect clear it so a
	 * running loop stops at its next check.
	 */
	private boolean recvInProgress = false;
	/**
	 * Set only at the end of a connect that got through every step, cleared by disconnect, and
	 * reported by getConnectStatus.
	 */
	private boolean connected = false;
	
	// 下面列出的是可识别USB设备的特征值

	// 第一类USB设备接口类型：0xFF(vendor specific class), 0(reserved),
	// 0(reserved)
	private final int paxInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;
	private final int paxInterfaceSubclass = 0;
	private final int paxInterfaceProtocol = 0;
	
	// PayDroid类USB设备接口类型：0x0a(CDC - Data interface class), 
	// 0(reserved), 0(reserved)
	private final int paydroidInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
	private final int paydroidInterfaceSubclass = 0;
	private final int paydroidInterfaceProtocol = 0;

	// USB端点类型: 批量
	private final int bulkEndpointType = UsbConstants.USB_ENDPOINT_XFER_BULK; 
	
	// 第一类监视器、旧版设备USB设备vid和pid
	private final int traditionalUnregProductId = 0x0101;
	private final int traditionalUnregVendorId = 0x1234; 

	// 旧版Qualcomm(高通)平台Android设备USB设备vid	
	private final int paydroidUnregVendorId = 0x0327;

	// 新版USB设备vid
	private final int regVendorId = 0x2FB8;
	
	/**
	 * Created at most once per connect and set back to null by disconnect, so repeated connects
	 * without a disconnect keep the first registration.
	 */
	BroadcastReceiver usbEventReceiver = null; // 接收USB Host插拔事件

	/**
	 * Bytes the peer still has to send, from bytes 12 to 15 of the last status reply; recvChunk
	 * and recvPendingData read nothing when it is zero.
	 */
	private int peerSendBufferSize;
	/**
	 * Room left in the peer's receive buffer, from bytes 16 to 19 of the latest status reply;
	 * sendPacket trims its payload to this, so 0 makes it send nothing.
	 */
	private int peerRecvBufferSize;
	/**
	 * Four-bit packet sequence number, bumped once per request rather than per retry and wrapped
	 * with & 0xF, so 15 is followed by 0; each reply must echo it in the low nibble of its first
	 * byte.
	 */
	private byte sequence;

	/**
	 *
	 * @param context 调用者的context
	 */
	public CommUsbHost(Context context) {
		this.appContext = context.getApplicationContext();
		this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		this.paxProtocolEnabled = true;
	}

	/**
	 * 获取终端上连接的USB设备
	 * @return 连接的设备
	 */
	@Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
		
		GLCommDebug.debug(TAG, ">>>GetPeerDevice");
		
		// Stays empty when the system lacks the USB host feature, so callers get an empty list and
		// never null.
		ArrayList<IUsbDeviceInfo> usbDevArry = new ArrayList<IUsbDeviceInfo>();

		if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			GLCommDebug.debug(TAG, "SUPPORT USB HOST!");
			
			// 获取USB设备列表
			HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
			Collection<UsbDevice> deviceColection = deviceMap.values();
			GLCommDebug.debug(TAG, "device count: " + deviceMap.size());
			
			// 遍历所有USB设备
			for (UsbDevice dev : deviceColection) {
				GLCommDebug.debug(TAG, "name: " + dev.getDeviceName());
				GLCommDebug.debug(TAG, "vid: " + dev.getVendorId());
				GLCommDebug.debug(TAG, "pid: " + dev.getProductId());
				
				// 标记是否为可识别的设备
				UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
				usbDeviceInfo.setDevice(dev);
				// Any kind other than USB_OTHER_VENDOR counts as recognised, whether or not the
				// device has an interface connect could claim.
				if (getPaxDeviceType(dev) != UsbDeviceType.USB_OTHER_VENDOR) {
					usbDeviceInfo.setIsPaxDevice(true);
				}
				else {
					usbDeviceInfo.setIsPaxDevice(false);
				}
				
				// 枚举设备接口
				usbDeviceInfo.setDeviceInterfaces(listInterfaces(dev));
				
				// The stored interface list covers every interface of the device, not only the one
				// connect would pick.
				usbDevArry.add(usbDeviceInfo);
			}
		}
		else {
			GLCommDebug.error(TAG, "NOT SUPPORT USB HOST!");
		}
		return usbDevArry;
	}

	/**
	 * USB设备信息，包含设备和接口
	 *
	 */
	private class UsbDeviceInfo implements IUsbDeviceInfo {
		private UsbDevice device;
		private ArrayList<UsbInterface> deviceInterfaces;
		/**
		 * Set from getPaxDeviceType when the list is built; isPaxDevice reports it.
		 */
		private boolean paxDevice;

		@Override
		public UsbDevice getDevice() {
			return device;
		}

		public void setDevice(UsbDevice device) {
			this.device = device;
		}

		@Override
		public ArrayList<UsbInterface> getDeviceInterfaces() {
			return deviceInterfaces;
		}

		public void setDeviceInterfaces(ArrayList<UsbInterface> deviceInterfaces) {
			this.deviceInterfaces = deviceInterfaces;
		}
		
		public void setIsPaxDevice(boolean isPaxDevice) {
			this.paxDevice = isPaxDevice;
		}
		/**
		 * 是否是可识别的设备
		 * @return <p>true 是可识别的设备</p><p>false 不是可识别的设备</p>
		 */
		@Override
		public boolean isPaxDevice() {
			return paxDevice;
		}
	}

	/**
	 * 设置需要连接的USB设备
	 * @param usbDevice 需要连接的USB设备
	 * @param usbInterface 需要使用的USB接口
	 * @param endPointXferType 需要使用的USB端点类型（中断、控制、批量、同步）
	 */
	@Override
    public void setUsbDevice(UsbDevice usbDevice, UsbInterface usbInterface, int endPointXferType) {
        // A null device is ignored without error and leaves the previous selection untouched.
        if (usbDevice == null) {
            return;
        }
        UsbDeviceType paxDevType = getPaxDeviceType(usbDevice);
        // Only the TRADITIONAL kinds use the framed protocol; the PAYDROID kinds and unknown
        // vendors use plain bulk transfers.
        if (paxDevType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG || 
        	paxDevType == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
        	this.paxProtocolEnabled = true;
        }
        else {
        	this.paxProtocolEnabled = false;
        }
        this.usbDevice = usbDevice;
        // The interface and endpoint type are stored as given, but connect replaces both for every
        // recognised kind, so they take effect only for USB_OTHER_VENDOR.
        this.pendingInterface = usbInterface;
        this.endpointType = endPointXferType;
    }
	
	/**
	 * 判断USB设备是Traditional类型还是PayDroid类型
	 * @param usbDevice - USB device
	 * @return - device type
	 */
	private UsbDeviceType getPaxDeviceType(UsbDevice usbDevice) {
		// 未识别的设备返回USB_OTHER_VENDOR
		if (usbDevice.getVendorId() == traditionalUnregVendorId && 
		    usbDevice.getProductId() == traditionalUnregProductId) {
			// Vendor 0x1234 is recognised only together with product 0x0101; the same vendor with
			// any other product falls through to USB_OTHER_VENDOR.
			GLCommDebug.debug(TAG, 
			        "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old " +
			        "monitor,prolin or allwinner android device)");
			return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
		}
		else if (usbDevice.getVendorId() == paydroidUnregVendorId) {
			GLCommDebug.debug(TAG, "getPaxUsbDeviceType" +
			        " = USB_PAX_PAYDROID_UNREG (old Qualcomm android device)");
			return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
		}
		else if (usbDevice.getVendorId() == regVendorId) { 
			// The top four bits of the product ID split the registered vendor ID: 0x2001 & 0xF000
			// is 0x2000, giving USB_PAX_PAYDROID_REG, while 0x1001 gives 0x1000 and so
			// USB_PAX_TRADITIONAL_REG.
			if ((usbDevice.getProductId() & 0xF000) != 0x2000) {
				GLCommDebug.debug(TAG,
				        "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new " 
						+ "monitor, prolin device)");
				return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
			}
			else{
				GLCommDebug.debug(TAG, "getPaxUsbDeviceType " +
				        "= USB_PAX_PAYDROID_REG (new Qualcomm android device)");
				return UsbDeviceType.USB_PAX_PAYDROID_REG;
			}
		}
		else{
    		GLCommDebug.debug(TAG, 
    				"getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
    		return UsbDeviceType.USB_OTHER_VENDOR;
		}
	}
	
    @Override
	public void connect() throws CommException {
        GLCommDebug.debug(TAG, ">>>connect");
        
        // disconnect clears usbDevice, so setUsbDevice has to be called again before each new
        // connect.
        if (usbDevice == null) {
            GLCommDebug.error(TAG, "not set device to be connected");
            throw new CommException(1);
        }
        
        // 请求用户给予当前app使用该USB设备的权限
        int ret = requestUsbPermission(usbDevice, permissionTimeout);
        // requestUsbPermission blocks the calling thread until the user answers the system prompt
        // or permissionTimeout runs out; a timeout returns -1 just like a refusal.
        if (ret < 0) {
            GLCommDebug.error(TAG, "requestPermission error");
            throw new CommException(1);
        }
        
        // 获取USB设备类型
        UsbDeviceType paxDevType = getPaxDeviceType(usbDevice);
        // For recognised kinds the interface is looked up by class, subclass and protocol and the
        // bulk type is forced; for USB_OTHER_VENDOR the interface and type from setUsbDevice
        // stand.
        if (paxDevType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG ||
        	paxDevType == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
			// 查找第一类USB设备指定接口
			pendingInterface = findSpecialInterface(usbDevice, 
					paxInterfaceClass, paxInterfaceSubclass, paxInterfaceProtocol);
			endpointType = bulkEndpointType;
        }
        else if (paxDevType == UsbDeviceType.USB_PAX_PAYDROID_UNREG ||
        		 paxDevType == UsbDeviceType.USB_PAX_PAYDROID_REG) {
			// 查找PayDroid类USB设备指定接口
			pendingInterface = findSpecialInterface(usbDevice,
					paydroidInterfaceClass, paydroidInterfaceSubclass, paydroidInterfaceProtocol);
			endpointType = bulkEndpointType;
        }

        // Also reached when a recognised device has no interface with the expected class triple,
        // because findSpecialInterface then returns null.
        if (pendingInterface == null) {
            // 没有可claim的接口，直接抛出异常
            GLCommDebug.error(TAG, "not set device to be connected");
            throw new CommException(1);
        }

        // 打开device connection并claim接口
        if (!openDeviceConnection()) {
            GLCommDebug.error(TAG, "claimInterface error");
            throw new CommException(1);
        }
       
        // findEndpoints succeeds with only one direction found; a missing direction later makes
        // send or recv throw on the null endpoint check.
        if (!findEndpoints()) {
            GLCommDebug.error(TAG, "findEndpoints error");
            // releases the interface and the connection opened above
            disconnect();
            throw new CommException(1);
        }

        // 注册USB事件监听，当前设备拔出时调用disconnect释放资源
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (usbEventReceiver == null) {
            usbEventReceiver = new BroadcastReceiver() {
                @Override
				public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                    	GLCommDebug.debug(TAG, "vid=" + dev.getVendorId());
                    	GLCommDebug.debug(TAG, "pid=" + dev.getProductId());
	                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
	                        GLCommDebug.debug(TAG, "ACTION_USB_DEVICE_ATTACHED");
	                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	                    	GLCommDebug.warn(TAG, ">>>ACTION_USB_DEVICE_DETACHED");
							// A detach is matched against the connected device by ID, name, vendor
							// and product, so unplugging another device leaves this connection up;
							// disconnect then runs on the thread that delivers the broadcast.
							if (usbDevice != null
									&& dev.getDeviceId() == usbDevice.getDeviceId()
									&& dev.getDeviceName().equals(usbDevice.getDeviceName())
	                                && dev.getVendorId() == usbDevice.getVendorId()
	                                && dev.getProductId() == usbDevice.getProductId()) {
	                        	GLCommDebug.warn(TAG, ">>>call disconnect");
	                            disconnect();
	                        }
	                    }
                    }
                }
            };
            // Registration happens only after the connection and endpoints are in place, so a
            // connect that throws earlier leaves no receiver behind.
            appContext.registerReceiver(usbEventReceiver, filter);
        }

        connected = true;
        
        GLCommDebug.debug(TAG, ">>>connect success");
        
        return;
    }

    @Override
    public void disconnect() {
    	GLCommDebug.debug(TAG, ">>>disconnect");
		// Clearing the flag first lets a running recv or raw reset loop end at its next check.
		recvInProgress = false;
		usbDevice = null;

		if (deviceConnection != null) {

			// The interface is released before the connection is closed; every step is guarded, so
			// disconnect can follow a partial connect or be called twice.
			if (claimedInterface != null) {
				deviceConnection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug(TAG, "release inteface");
			}

			deviceConnection.close();
			deviceConnection = null;
			GLCommDebug.debug(TAG, "device connection close\n");
		}

		if (usbEventReceiver != null) {
			appContext.unregisterReceiver(usbEventReceiver);
			usbEventReceiver = null;
		}
		connected = false;
    }

    @Override
    public void send(final byte[] sendData) throws CommException {
    	GLCommDebug.debug(TAG, ">>>send");
    	
		if (deviceConnection == null) {
			GLCommDebug.error(TAG, "send error - deviceConnection==null");
			throw new CommException(2);
		}
		if (endpointOut == null) {
			GLCommDebug.error(TAG, "send error - endpointOut==null");
			throw new CommException(2);
		}
		GLCommDebug.debug(TAG, "--------send data:-------");
		GLCommDebug.debug(TAG, Convert.getInstance().bcdToStr(sendData));
		GLCommDebug.debug(TAG, "-------------------------");
		
		int ret = 0;
		// The framed path splits data into packets of at most 508 bytes, each trimmed to the room
		// the peer reports; the raw path hands the whole array to one bulk transfer with the send
		// timeout.
		if (paxProtocolEnabled) {
			GLCommDebug.debug(TAG, ">>>pax usb send");
			ret = sendFragments(sendData);
		}
		else {
        	ret = deviceConnection.bulkTransfer(endpointOut, sendData, sendData.length, getSendTimeout());
		}
		// A short send, such as the framed protocol's when the peer has no room, is a failure too.
		if (ret < sendData.length) {
            GLCommDebug.error(TAG, "send error " + ret);
            throw new CommException(2);
        }
		GLCommDebug.debug(TAG, "send success");
    }

	@SuppressLint("NewApi")
	@Override
    public byte[] recv(final int expLen) throws CommException {
    	GLCommDebug.debug(TAG, ">>>recv");
		if (deviceConnection == null) {
			GLCommDebug.error(TAG, "recv error - deviceConnection==null");
			throw new CommException(3);
		}
		if (endpointIn == null) {
			GLCommDebug.error(TAG, "recv error - endpointIn==null");
			throw new CommException(3);
		}

		// An expLen of zero makes the loop exit at once, so recv returns an empty array.
		byte[] recvedData = new byte[expLen];
		int recvedLen = 0;
		int bytes;

		recvInProgress = true;
		// The deadline is checked only between attempts, and each attempt can block for its own
		// transfer timeouts, so recv can run past the receive timeout by up to one attempt.
		long end = System.currentTimeMillis() + getRecvTimeout();
		while (recvInProgress && recvedLen < expLen && System.currentTimeMillis() < end) {
			if (paxProtocolEnabled) {
				// In framed mode each attempt first asks for the peer's status and reads only when
				// the peer reports pending bytes.
				bytes = recvChunk(recvedData, recvedLen, expLen - recvedLen, 300);
			}
			else {
				bytes = deviceConnection.bulkTransfer(endpointIn, recvedData, recvedLen, 
						expLen - recvedLen, 300);
			}
			// Zero and negative results are skipped, and the loop tries again until the flag is
			// cleared, expLen is reached or the deadline passes.
			if (bytes > 0) {
				recvedLen += bytes;
			}
		}

		recvInProgress = false;
		
		// Example: expLen 100 with 40 bytes by the deadline returns a new 40-byte array; all 100
		// returns the work buffer itself; nothing returns an empty array.
		if (recvedLen > 0) {
			if (recvedLen < expLen) {
				GLCommDebug.warn(TAG, "recv not enough data");
				byte[] retVal = new byte[recvedLen];
				System.arraycopy(recvedData, 0, retVal, 0, recvedLen);
				GLCommDebug.debug(TAG, "--------recved data:-------");
				GLCommDebug.debug(TAG, Convert.getInstance().bcdToStr(retVal));
				GLCommDebug.debug(TAG, "---------------------------");
				return retVal;
			}
			else {
				GLCommDebug.debug(TAG, "recv success");
				GLCommDebug.debug(TAG, "--------recved data:-------");
				GLCommDebug.debug(TAG, Convert.getInstance().bcdToStr(recvedData));
				GLCommDebug.debug(TAG, "---------------------------");
				return recvedData;
			}
		}

		GLCommDebug.error(TAG, "recv nothing ");
		return new byte[0]; 
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (connected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void cancelRecv(){
		// Only clears the flag; a transfer already in progress runs to its own timeout before the
		// loop sees the change.
		recvInProgress = false;
    }

    @SuppressLint("NewApi")
	@Override
    public void reset() {
    	GLCommDebug.debug(TAG, ">>>reset");
		recvInProgress = false;
		if (deviceConnection == null) {
			GLCommDebug.error(TAG, "reset - deviceConnection==null");
			return;
		}
		if (endpointIn == null) {
			GLCommDebug.error(TAG, "reset - endpointIn==null");
			return;
		}
		
		// Raw mode drains stale input one byte at a time with a 100 ms timeout until a read
		// returns nothing; framed mode reads whatever the peer reports as pending.
		if (!paxProtocolEnabled) {
			byte[] buffer = new byte[1];
			int recvedLen;
			// Setting the flag here lets cancelRecv or disconnect stop a drain that never runs
			// dry.
			recvInProgress = true;
			do {
				if (!recvInProgress) {
					return;
				}
				
				recvedLen = deviceConnection.bulkTransfer(endpointIn, buffer, 0, 1, 100);
				
			} while (recvedLen > 0);
			
			recvInProgress = false;
			GLCommDebug.debug(TAG, "clear cache buffer success");
		}
		else {
			// The drained bytes are discarded; only the emptying of the peer's send buffer matters
			// here.
			recvPendingData();
		}
		
    }

    @SuppressLint("NewApi")
	@Override
    public byte[] recvNonBlocking() throws CommException {
    	GLCommDebug.debug(TAG, ">>>recvNonBlocking");
		if (deviceConnection == null) {
			GLCommDebug.error(TAG, "reset - deviceConnection==null");
			return new byte[0];
		}
		if (endpointIn == null) {
			GLCommDebug.error(TAG, "reset - endpointIn==null");
			return new byte[0];
		}
		// Neither path waits for new data: the framed path reads only what the status reply
		// reports as pending, and the raw path stops at the first 50 ms read that brings no byte.
		if (paxProtocolEnabled) {
			return recvPendingData();
		}
		else {
			return recvRawBytes();
		}
    }

    @SuppressLint("NewApi")	
	private byte[] recvRawBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1];
		int recvedLen = 0;
		try {
			do {
				// One byte per transfer, so a burst of n bytes costs n transfers; the loop ends on
				// the first read that does not return exactly one byte, errors included.
				recvedLen = deviceConnection.bulkTransfer(endpointIn, buffer, 0, 1, 50);
				if (recvedLen == 1) {
					out.write(buffer);
				}
				else {
					break;
				}
				
			} while (true);
		} catch (IOException e) {
			// Reached only through the IOException that write(byte[]) declares; any bytes already
			// read are dropped.
			return new byte[0];
		}
		
		return out.toByteArray();
	}
    
	/**
	 * Outcome of the latest permission request: 0 when granted, -1 when refused, timed out or
	 * unanswered. The permission receiver writes it and requestUsbPermission returns it.
	 */
	int permissionResult = -1;

	// 读取对端发送缓冲区中的全部待收数据
	private byte[] recvPendingData() {
		// Refreshes peerSendBufferSize; a failed status exchange yields an empty array.
		int ret = requestStatus();
		if (ret < 0) {
			return new byte[0];
		}

		if (peerSendBufferSize <= 0) {
			GLCommDebug.warn(TAG, "No data");
			return new byte[0];
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1FC is 508, the largest payload that fits with the 4-byte header in a 512-byte packet.
		byte[] buffer = new byte[0x1FC];
		int remaining = peerSendBufferSize;
		while (remaining > 0) {
			int want = Math.min(remaining, buffer.length);
			// Example: 1200 pending bytes are read as 508, 508 and 184; a piece shorter than asked
			// ends the loop early.
			int recvedLen = recvFragments(buffer, want, 100);
			if (recvedLen <= 0) {
				break;
			}
			out.write(buffer, 0, recvedLen);
			remaining -= recvedLen;
			if (recvedLen < want) {
				break;
			}
		}

		return out.toByteArray();
	}

	/**
	 * Returns how many bytes the peer accepted. This can be less than buf.length when a packet is
	 * trimmed to the peer's free room. It is 0 or a negative code only when the first packet
	 * fails.
	 */
	private int sendFragments(byte[] buf) {
		byte[] tbuf = new byte[512];
		int index = 0;
		int i, c, ret, len;

		len = buf.length;
		// Advancing by ret rather than c handles trimmed packets: if the peer takes 300 bytes of a
		// 508-byte piece, the next piece is copied from index 300.
		for (index = 0; index < len; index += ret) {
			if (len - index > 0x1FC)
				c = 0x1FC;
			else
				c = len - index;

			for (i = 0; i < c; i++)
				tbuf[i] = buf[index + i];

			ret = sendPacket(tbuf, c);
			// Zero means the peer reported no room; with index 0 that 0 is returned, and send
			// treats the short count as a failure.
			if (ret <= 0) {
				GLCommDebug.error(TAG, "cmdBulkOut ret:" + ret + "\n");
				if (index != 0)
					return index;

				return ret;
			}
		}

		return index;
	}

	/**
	 * Fills buf from index 0 with up to len bytes in pieces of at most 508, stopping after the
	 * first piece shorter than asked; returns the total, or the first piece's 0 or error code when
	 * nothing came.
	 */
	private int recvFragments(byte[] buf, int len, int timeout) {
		byte[] tbuf = new byte[512];
		int index = 0;
		int i, dn, ret;

		for (index = 0; index < len; index += ret) {
			if (len - index > 0x1FC)
				dn = 0x1FC;
			else
				dn = len - index;

			ret = recvPacket(tbuf, dn, timeout);
			if (ret <= 0) {
				if (index != 0)
					return index;

				return ret;
			}

			for (i = 0; i < ret; i++)
				buf[index + i] = tbuf[i];

			// A short piece ends the read here instead of requesting the next piece.
			if (ret != dn)
				return index + ret;
		}

		return index;
	}

	
	/**
	 * Serves one framed recv attempt: it asks for status, sleeps 300 ms when the peer has nothing,
	 * and otherwise reads up to maxLen bytes and copies them into buf at offset.
	 */
	private int recvChunk(byte[] buf, int offset, int maxLen, int timeout) {
	
		int ret = requestStatus();
		if (ret < 0) {
			return ret;
		}

		if (peerSendBufferSize == 0) {
			// no data
			GLCommDebug.warn(TAG, "No data, waiting...");
			SystemClock.sleep(300); // sleep some time for data ready
			return 0;
		}

		// A scratch buffer is needed because recvFragments always writes from index 0, while the
		// caller wants the bytes at offset.
		byte[] tempBuffer = new byte[maxLen];
		ret = recvFragments(tempBuffer, maxLen, timeout);
		if (ret > 0) {
			System.arraycopy(tempBuffer, 0, buf, offset, ret);
		}
		return ret;
	}

	/**
	 * Sends one data packet of up to 508 bytes after a status exchange, trimmed to
	 * peerRecvBufferSize. It returns the payload length sent, 0 when the peer has no room, or a
	 * negative code.
	 */
	private int sendPacket(byte[] buf, int len) {
		byte[] pkg = new byte[512];
		int i, j, ret, err, tlen;

		err = 0;

		if (len > 0x1FC)
			len = 0x1FC;

		// Any nonzero result from requestStatus is one of its negative error codes and is passed
		// back unchanged.
		ret = requestStatus();
		if (ret != 0)
			return ret;

		if (len > peerRecvBufferSize)
			len = peerRecvBufferSize;

		if (len == 0)
			return 0;

		// The sequence is bumped once, before the loop, so all three attempts resend under the
		// same number.
		sequence = (byte) (sequence + 1);
		sequence = (byte) (sequence & 0xF);

		for (i = 0; i < 3; i++) {

			// The header is rebuilt on every attempt because appendChecksum ORs bits into bytes 0
			// and 1, and a reply may have overwritten the buffer.
			pkg[0] = sequence;
			pkg[1] = (byte) 0;
			pkg[2] = (byte) (len & 0xFF);
			pkg[3] = (byte) ((len >> 8) & 0xFF);

			for (j = 0; j < len; j++)
				pkg[j + 4] = buf[j];

			appendChecksum(pkg);

			// Example: a 10-byte payload goes out as 14 bytes: the sequence with its checksum
			// nibble, type 0, length 10 and 0, then the data.
			ret = deviceConnection.bulkTransfer(endpointOut, pkg, len + 4, 300);
			if (ret != (len + 4)) {
				GLCommDebug.error(TAG, "cmdBulkOut0 err:" + ret + " " + "seq:" + 
				        sequence + "\n");
				if (err == 0)
					err = -1;

				handleError();
				continue;
			}

			// The answer reuses pkg and must be a status reply of type 2 carrying the same
			// sequence.
			ret = deviceConnection.bulkTransfer(endpointIn, pkg, 20, 300);
			if (ret < 0) {
				GLCommDebug.error(TAG, "cmdBulkOut1 err:" + ret + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -2;

				handleError();
				continue;
			}

			tlen = verifyChecksum(pkg);
			if (tlen < 0) {
				GLCommDebug.error(TAG, "cmdBulkOut verify err! seq:" + 
				        sequence + "\n");
				if (err == 0)
					err = -3;

				continue;
			}

			if (pkg[1] != 2) {
				GLCommDebug.error(TAG, "cmdBulkOut id err:" + pkg[1] + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -4;

				continue;
			}

			if (pkg[0] != sequence) {
				GLCommDebug.error(TAG, "cmdBulkOut id err:" + pkg[1] + "\n");
				if (err == 0)
					err = -5;

				handleError();
				continue;
			}

			// Bytes 16 to 19 hold the peer's free receive room, little-endian; masking each
			// shifted byte keeps sign extension of negative bytes out of the higher bits.
			peerRecvBufferSize = 0;
			peerRecvBufferSize |= pkg[16] & 0xFF;
			peerRecvBufferSize |= (pkg[17] << 8) & 0xFF00;
			peerRecvBufferSize |= (pkg[18] << 16) & 0xFF0000;
			peerRecvBufferSize |= (pkg[19] << 24) & 0xFF000000;
			GLCommDebug.debug(TAG, "###rx_left="+peerRecvBufferSize);

			return len;
		}

		return -1;
	}

	/**
	 * Asks the peer for its status with a 4-byte type-2 packet and stores both buffer sizes from
	 * the 20-byte reply. Returns 0 on success, or after three failed attempts the code of the
	 * first failure: -1 write, -2 short read, -3 checksum, -4 sequence, -5 type.
	 */
	private int requestStatus() {
		// 65 bytes hold the 20-byte reply; verifyChecksum rejects a reply whose length field would
		// run past the array.
		byte[] pkg = new byte[65];
		int i, ret, err;
		int tlen;

		err = 0;
		sequence = (byte) (sequence + 1);
		sequence = (byte) (sequence & 0xF);

		for (i = 0; i < 3; i++) {
			pkg[0] = sequence;
			pkg[1] = 2; // 状态请求
			pkg[2] = 0;
			pkg[3] = 0;

			appendChecksum(pkg);
			ret = deviceConnection.bulkTransfer(endpointOut, pkg, 4, 300);
			if (ret != 4) {
				GLCommDebug.error(TAG, "get status0 err:" + ret + " " + "seq:" + 
				        sequence + "\n");
				if (err == 0)
					err = -1;
				handleError();
				continue;
			}

			ret = deviceConnection.bulkTransfer(endpointIn, pkg, 20, 300);
			if (ret != 20) {
				GLCommDebug.error(TAG, "get status1 err:" + ret + " " + "seq:" + 
				        sequence + "\n");
				if (err == 0)
					err = -2;

				handleError();
				continue;
			}

			tlen = verifyChecksum(pkg);
			// verifyChecksum returns only 0 or -1, so this test matches the < 0 tests in the other
			// packet methods.
			if (tlen != 0) {
				GLCommDebug.error(TAG, "status verfiy err seq:" + sequence + "\n");
				if (err == 0)
					err = -3;

				continue;
			}

			if (pkg[0] != sequence) {
				GLCommDebug.error(TAG, "status seq err:" + sequence 
					+ " " + pkg[0] + "\n");
				if (err == 0)
					err = -4;

				continue;
			}

			if (pkg[1] != 2) {
				GLCommDebug.error(TAG, "status id err:" + pkg[1]
						+ "\n");
				if (err == 0)
					err = -5;

				continue;
			}


			peerSendBufferSize = 0;
			peerRecvBufferSize = 0;

			// Offset 12 carries the bytes pending at the peer and offset 16 the room it has left,
			// both read little-endian.
			peerSendBufferSize = Convert.getInstance().intFromByteArray(pkg, 12, 
					Convert.EEndian.LITTLE_ENDIAN);
			peerRecvBufferSize = Convert.getInstance().intFromByteArray(pkg, 16, 
					Convert.EEndian.LITTLE_ENDIAN);

			GLCommDebug.debug(TAG, "peer device send buffer size:"+ 
			        peerSendBufferSize);
			GLCommDebug.debug(TAG, "peer device recv buffer size:"+ 
			        peerRecvBufferSize);

			return 0;
		}

		return err;
	}

	/**
	 * Requests up to len bytes (capped at 508) with a type-1 packet whose 2-byte payload is the
	 * wanted length. A type-1 reply returns its payload in buf. A type-2 status reply only updates
	 * peerRecvBufferSize and returns 0.
	 */
	private int recvPacket(byte[] buf, int len, int timeout) {
		byte[] pkg = new byte[512];
		int i, ret, err, tlen;

		err = 0;
		if (len > 0x1FC)
			len = 0x1FC;
		
		sequence = (byte) (sequence + 1);
		sequence = (byte) (sequence & 0xF);

		for (i = 0; i < 3; i++) {
			pkg[0] = sequence;
			pkg[1] = 1;
			pkg[2] = 2;
			pkg[3] = 0;
			// Example: asking for 300 bytes sends the sequence, 1, 2, 0, 0x2C, 0x01, since 300 is
			// 0x012C.
			pkg[4] = (byte) (len & 0xFF);
			pkg[5] = (byte) ((len >> 8) & 0xFF);

			appendChecksum(pkg);
			ret = deviceConnection.bulkTransfer(endpointOut, pkg, 6, timeout);
			if (ret != 6) {
				GLCommDebug.error(TAG, "cmdBulkIn0 err:" + ret + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -1;

				handleError();
				continue;
			}

			// Room is allowed for the 4-byte header plus len payload bytes.
			ret = deviceConnection.bulkTransfer(endpointIn, pkg, len + 4, timeout);
			if (ret < 0) {
				GLCommDebug.error(TAG, ">>>cmdBulkIn1 err:" + ret + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -2;
				handleError();
				continue;
			}

			tlen = verifyChecksum(pkg);
			if (tlen < 0) {
				GLCommDebug.error(TAG, "cmdBulkIn verify err! seq:" + 
				        sequence + "\n");
				if (err == 0)
					err = -3;

				continue;
			}

			if (pkg[0] != sequence) {
				GLCommDebug.error(TAG, "cmdBulkIn id err:" + pkg[0] + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -4;
				handleError();
				continue;
			}

			// A status reply in place of data means nothing was handed over; returning 0 lets
			// callers treat it as an empty read.
			if (pkg[1] == 2) { // 状态应答
				peerRecvBufferSize = 0;

				peerRecvBufferSize |= pkg[16] & 0xFF;
				peerRecvBufferSize |= (pkg[17] << 8) & 0xFF00;
				peerRecvBufferSize |= (pkg[18] << 16) & 0xFF0000;
				peerRecvBufferSize |= (pkg[19] << 24) & 0xFF000000;
				GLCommDebug.debug(TAG, "cmdBulkIn rx_left:" + 
				        peerRecvBufferSize + "\n");
				return 0;
			}

			if (pkg[1] != 1) { // 非数据应答
				GLCommDebug.error(TAG, "cmdBulkIn seq err:" + pkg[1] + "\n");
				if (err == 0)
					err = -5;
				handleError();
				continue;
			}

			tlen = 0;
			tlen |= pkg[2] & 0xFF;
			tlen |= (pkg[3] << 8) & 0xFF00;

			// A reply claiming more than was requested would overrun the caller's piece, so the
			// attempt is repeated.
			if (tlen > len) {
				GLCommDebug.error(TAG, "cmdBulkIn len err:" + tlen + " " + 
				        "seq:" + sequence + "\n");
				if (err == 0)
					err = -6;
				handleError();
				continue;
			}

			for (i = 0; i < tlen; i++)
				buf[i] = pkg[i + 4];
			
			GLCommDebug.debug(TAG, "cmdBulkIn tmp:" + tlen + " " + 
			        pkg[2] + " " + pkg[3] + "\n");

			return tlen;
		}

		return err;
	}

	/**
	 * XORs the length field and payload (bytes 2 up to 4 + length) with the low nibbles of bytes 0
	 * and 1. The result's high nibble goes into byte 0's high nibble and its low nibble into byte
	 * 1's. Example: seq 3, type 2, length 0 gives check 0x01, so bytes 0 and 1 become 0x03 and
	 * 0x12.
	 */
	private void appendChecksum(byte[] buf) {
		byte check = 0;
		int i, len = 0;
		
		len |= (buf[3] << 8) & 0xFF00;
		len |= buf[2] & 0xFF;
		len += 4;
		
		for (i = 2; i < len; i++) {
			check ^= buf[i];
		}

		check ^= (byte) (buf[0] & 0x0F);
		check ^= (byte) (buf[1] & 0x0F);

		// 校验值高4位写入buf[0]高4位，低4位写入buf[1]高4位
		buf[0] = (byte) ((buf[0] & 0x0F) | (check & 0xF0));
		buf[1] |= ((check << 4) & 0xF0);

	}

	/**
	 * Recomputes the XOR of appendChecksum over a received packet and compares it with the nibbles
	 * stored in the high halves of bytes 0 and 1. On a match it clears those halves so callers can
	 * read the sequence and type directly. Returns -1 if the length field points past the array or
	 * the values differ.
	 */
	private int verifyChecksum(byte[] buf) {
		byte check = 0;
		byte orig_check = 0;
		int i, len = 0;
		
		len |= (buf[3] << 8) & 0xFF00;
		len |= buf[2] & 0xFF;
		len += 4;
		
		if (len > buf.length) {
			return -1;
		}
		
		for (i = 2; i < len; i++) {
			check ^= buf[i];
		}

		check ^= (byte) (buf[0] & 0x0F);
		check ^= (byte) (buf[1] & 0x0F);

		// Rebuilds the stored value: byte 1's high nibble becomes the low nibble and byte 0's high
		// nibble stays high, so 0x03, 0x12 gives 0x01.
		orig_check = (byte) ((buf[1] >> 4) & 0x0F);
		orig_check |= (buf[0] & 0xF0);

		if (check != orig_check) {
			return -1;
		}

		buf[0] &= 0x0F;
		buf[1] &= 0x0F;

		return 0;
	}

	private int handleError() {

		return 0;
	}
	
	/**
	 * Returns 0 at once when permission is already held. Otherwise it registers a one-off
	 * receiver, triggers the system prompt, blocks until the answer or the timeout, and then
	 * unregisters the receiver.
	 */
	private int requestUsbPermission(UsbDevice usbDevice, int timeoutInMillis) {
		GLCommDebug.debug(TAG, ">>>try request permission");
		permissionResult = -1;
		// Each request gets a fresh waiter, so a result known from an earlier request does not end
		// this wait.
		permissionWaiter = new ResultWaiter();
		
		if (!usbManager.hasPermission(usbDevice)) {
			GLCommDebug.warn(TAG, "No permission, request permission");

			// 注册权限监听
			IntentFilter usbPerFilter = new IntentFilter(ACTION_USB_PERMISSION);
			BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
				@SuppressLint("InlinedApi") public void onReceive(Context context, Intent intent) {
					GLCommDebug.debug(TAG, "mUsbPermissionActionReceiver\n");
					String action = intent.getAction();
					if (ACTION_USB_PERMISSION.equals(action)) {
						synchronized (this) {
							UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// A grant without a device extra leaves the result at -1, the same as
							// a refusal.
							if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								if (dev != null) {
									GLCommDebug.debug(TAG, "USB EXTRA_PERMISSION_GRANTED");
									permissionResult = 0;
								}
							} else {
								GLCommDebug.debug(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
								permissionResult = -1;
							}
						}
						// Wakes the waiting thread whatever the answer was.
						permissionWaiter.setResultKnown();
					}
				}
			};

			appContext.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter);
			
			//Create a PendingIntent for permission request reminder that SDK pops up，when the user responds to SDK's operation.
			PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
			
			// SDK pops up a permission request reminder

			usbManager.requestPermission(usbDevice, pi);
			
			GLCommDebug.debug(TAG, "wait permation start....");
			// 等待用户响应，超时后返回
			permissionWaiter.setResultUnKnown();
			try {
				permissionWaiter.waitForResult(timeoutInMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The receiver is removed after the wait ends, whether by answer, timeout or
			// interruption.
			appContext.unregisterReceiver(mUsbPermissionActionReceiver);
			GLCommDebug.debug(TAG, "request permission end");
		}
		else {
			// 已经有权限
			permissionResult = 0;
			GLCommDebug.debug(TAG, "Has permission");
		}

		return permissionResult;
	}

	/**
	 * Custom action that ties the PendingIntent given to requestPermission to the receiver waiting
	 * for the answer.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
	
	private ResultWaiter permissionWaiter;
	/**
	 * One-shot latch that blocks requestUsbPermission until the permission broadcast arrives; all
	 * three methods lock the waiter itself, which the wait and notifyAll calls require.
	 */
	class ResultWaiter {
		private boolean resultKnown = false;

		public synchronized void setResultUnKnown() {
			resultKnown = false;
		}
		
		public synchronized void setResultKnown() {
			resultKnown = true;
			notifyAll();
		}

		public synchronized void waitForResult(int timeout) throws InterruptedException {

			long endTime = System.currentTimeMillis() + timeout;

			while (!resultKnown) {
				// Waits in slices of at most one second and checks the deadline after each, so a
				// 2500 ms timeout ends after the third slice at about 3 s.
				wait(1000);
				if (endTime <= System.currentTimeMillis()) {
					// Marking the result known on timeout makes any later wait on this waiter
					// return at once.
					resultKnown = true;
					break;
				}
			}
		} 
	}
	
	/** USB类对应接口
	 * 返回该usb设备所对应的usb接口集合
	 * 
	 * @param device USB设备
	 * @return USB接口列表
	 */
	private ArrayList<UsbInterface> listInterfaces(UsbDevice device) {
		ArrayList<UsbInterface> deviceInferfaces = new ArrayList<UsbInterface>();
		deviceInferfaces.clear();
		int intfCount = device.getInterfaceCount();
		GLCommDebug.debug(TAG, "findInterface-count : " + intfCount);
		for (int i = 0; i < intfCount; i++) {
			UsbInterface usbInterface = device.getInterface(i);
			deviceInferfaces.add(usbInterface);
			GLCommDebug.debug(TAG, "------------" + i + "------------");
			GLCommDebug.debug(TAG, "usbInterface-getId : " + usbInterface.getId());
			GLCommDebug.debug(TAG, "usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
			GLCommDebug.debug(TAG, "usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
			GLCommDebug.debug(TAG, "usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
		}
		return deviceInferfaces;
	}
	
	/** 查找USB设备的指定接口
	 * 
	 * @param usbDevice USB设备
	 * @return UsbInterface, 指定的接口，不存在则返回null
	 */
	private UsbInterface findSpecialInterface(UsbDevice usbDevice, int interfaceClass, 
		int interfaceSubclass, int interfaceProtocol) {
		GLCommDebug.debug(TAG, "try find specilInterface");
		int intfCount = usbDevice.getInterfaceCount();
		GLCommDebug.debug(TAG, "findInterface-count : " + intfCount);
		for (int i = 0; i < intfCount; i++) {

			// 查找指定接口
			UsbInterface usbInterface = usbDevice.getInterface(i);

			// The first interface matching class, subclass and protocol wins, scanning in the
			// device's interface order.
			if (usbInterface.getInterfaceClass() == interfaceClass) {
				if (usbInterface.getInterfaceSubclass() == interfaceSubclass) {
					if (usbInterface.getInterfaceProtocol() == interfaceProtocol) {
						GLCommDebug.debug(TAG, "found sepcial interface " + 
								"<interfaceClass=" + interfaceClass + " interfaceSubclass=" +
								  interfaceSubclass + " interfaceProtocol=" + interfaceProtocol);
						return usbInterface;
					}
				}
			}
		}
		GLCommDebug.error(TAG, "Not found sepcial interface " +
				"<interfaceClass=" + interfaceClass + " interfaceSubclass=" +
				  interfaceSubclass + " interfaceProtocol=" + interfaceProtocol);
		return null;
	}
	
	/**
	 * 打开USB设备连接
	 *
	 * @return true 打开成功
	 */
	private boolean openDeviceConnection() {
		// 先释放已有的接口并关闭已有的连接
		if (deviceConnection != null) {

			if (claimedInterface != null) {
				deviceConnection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug(TAG, "release intf\n");
			}

			deviceConnection.close();
			deviceConnection = null;
			GLCommDebug.debug(TAG, "close device");
		}
		// Any earlier connection has been closed above, so only the new connection can end up in
		// deviceConnection.
		UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
		if (usbConnection != null) {
			// 先以非强制方式claim接口
			if (usbConnection.claimInterface(pendingInterface, false)) {
				GLCommDebug.debug(TAG, "claim interface-false succeeded");
				deviceConnection = usbConnection;
				claimedInterface = pendingInterface;
				return true;
			} // 失败后再强制claim
			else {
				// The forced claim asks Android to detach a kernel driver holding the interface;
				// if it also fails, the new connection is closed so nothing stays open.
				GLCommDebug.error(TAG, "claim interface-false failed, " +
				        "try claim interface-true");
				if (usbConnection.claimInterface(pendingInterface, true)) {
					GLCommDebug.debug(TAG, "claim interface-true succeeded");
					deviceConnection = usbConnection;
					claimedInterface = pendingInterface;
					return true;
				} else {
					GLCommDebug.error(TAG, "claim interface-true failed");
					usbConnection.close();
				}
			}
		}
		else {
			GLCommDebug.error(TAG, "open usb device failed");
		}
		return false;
	}
	
	/**
	 * 查找已claim接口上的输入、输出端点
	 * @return true 至少找到一个端点
	 */
	private boolean findEndpoints() {
		GLCommDebug.debug(TAG, "findEndpoints");
		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;
		GLCommDebug.debug(TAG, "endpoint count = " + claimedInterface.getEndpointCount());
		// Scans the claimed interface's endpoints in order. A later endpoint of the same direction
		// replaces an earlier one, until both directions are found and at least two endpoints have
		// been seen. Runs only after openDeviceConnection has set claimedInterface.
		for (int j = 0; j < claimedInterface.getEndpointCount(); j++) {

			UsbEndpoint usbEndpoint = claimedInterface.getEndpoint(j);
			if (epOut != null && epIn != null && j >= 2) {
				break;
			}
			GLCommDebug.debug(TAG, "############" + j + "###########");
			GLCommDebug.debug(TAG, "ep type = " + usbEndpoint.getType());
			GLCommDebug.debug(TAG, "ep direction = " + usbEndpoint.getDirection());
			GLCommDebug.debug(TAG, "ep endpoint number = " + usbEndpoint.getEndpointNumber());
			GLCommDebug.debug(TAG, "ep endpoint addr = " + usbEndpoint.getAddress());
			if (usbEndpoint.getType() == endpointType) {
				// out
				if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					GLCommDebug.debug(TAG, "find epOut endpoints success : " + usbEndpoint.getAddress());
					epOut = usbEndpoint;
				} else {
					// in
					GLCommDebug.debug(TAG, "find epIn endpoints success : " + usbEndpoint.getAddress());
					epIn = usbEndpoint;
				}
			}
		}
		// One direction may still be null here; both fields are overwritten either way, replacing
		// endpoints left from an earlier connect.
		if (epOut == null && epIn == null) {
			GLCommDebug.error(TAG, "epOut & epIn Not found");
			return false;
		} else {
			endpointOut = epOut;
			endpointIn = epIn;
			return true;
		}
	}
}
