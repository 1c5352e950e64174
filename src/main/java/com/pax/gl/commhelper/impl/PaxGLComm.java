/*
 * Acts as a process-wide factory for the library's link objects: one instance keeps the Context
 * given on first use and passes it into every Bluetooth, TCP, SSL, HTTP(S), server, USB and
 * key-store object it creates. Scanners are shared instances that get the context set on each
 * call, while the create methods return a new object each time. It also turns a host name or
 * dotted IPv4 string into a socket address for other classes in the package.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtLeScanner;
import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.ITcpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * The class is used to create instance of commHelper.
 */
public class PaxGLComm {

    private static PaxGLComm instance;
    /**
     * The Context from the first getInstance call; later calls do not replace it.
     */
    private Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * get the commHelper instance
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    /**
     * get the BT scanner.
     */
    public IBtScanner getBtScanner() {
        // The scanner is a shared instance; setting the context here overwrites whatever context
        // it held before.
        BtScanner btScanner = BtScanner.getInstance();
        btScanner.setContext(context);
        return btScanner;
    }

    /**
     * get the BLE scanner.
     */
    public IBtLeScanner getBtLeScanner() {
        BleScanner btLeScanner = BleScanner.getInstance();
        btLeScanner.setContext(context);
        return btLeScanner;
    }

    /**
     * Create a Bluetooth Communication instance.
     *
     * @param identifier the Bluetooth device identifier.
     */
    public ICommBt createBt(String identifier) {
        return new BtComm(context, identifier);
    }

    /**
     * Create a Bluetooth Communication instance.
     *
     * @param identifier      the Bluetooth device identifier.
     * @param isRequestForLe indicates whether need BLE or not
     */
    public ICommBt createBt(String identifier, boolean isRequestForLe) {
        // BLE is chosen only when requested and BleComm reports the feature; otherwise, including
        // a BLE request on a device without it, a classic BtComm is returned.
        if (isRequestForLe && BleComm.hasBleFeature(context)) {
            return new BleComm(context, identifier);
        } else {
            // always return the BT comm in default case.
            return new BtComm(context, identifier);
        }
    }

    /**
     * create an SSL key store
     */
    public ISslKeyStore createSslKeyStore() {
        return new SslKeyStoreImpl(context);
    }


    /**
     * create a tcp client with SSL.
     */
    public ICommSslClient createSslClient(String address, int port, ISslKeyStore keystore) {
        return new SslClientImpl(context, address, port, keystore);
    }

    /**
     * create a tcp client.
     */
    public ICommTcpClient createTcpClient(String address, int port) {
        return new TcpClientImpl(context, address, port);
    }

    /**
     * create a http client.
     */
    public IHttpClient createHttpClient() {
        return new HttpClientImpl(context);
    }

    public IHttpsClient createHttpsClient(ISslKeyStore keystore) {
        return new HttpsClientImpl(context, keystore);
    }

    /**
     * create a TCP server to listen to requests
     *
     * @param port       the port to be listened to
     * @param maxTaskNum the max tasks receiving data
     * @param listener   the listeners to receive notifications
     */
    public ITcpServer createTcpServer(int port, int maxTaskNum, ITcpServer.IListener listener) {
        return new TcpServerImpl(context, port, maxTaskNum, listener);
    }

    /**
     * create a Bluetooth server to listen to requests
     *
     * @param maxTaskNum the max tasks receiving data
     * @param listener   the listeners to receive notifications
     */
    public IBtServer createBtServer(int maxTaskNum, IBtServer.IListener listener) {
        return new BtServerImpl(context, maxTaskNum, listener);
    }

    /**
     * convert IPv4 address(string type) to bytes stream
     *
     * @param address IPv4 address
     */
    private static byte[] ipv4ToBytes(String address) {
        if (!Ipv4Checker.getInstance().isIpv4(address)) {
            return null;
        }

        byte[] ret = new byte[4];
        String[] strs = address.split("\\.");
        for (int i = 0; i < strs.length; i++) {
            ret[i] = (byte) Integer.parseInt(strs[i]);
        }
        return ret;
    }

    /**
     * convert domain address/IPv4 address to socket address
     *
     * @param address IP address or domain name
     * @param port    server port
     * @throws UnknownHostException can't find the host
     */
    static SocketAddress toSocketAddress(String address, int port) throws UnknownHostException {
        InetAddress addr;
        // For a dotted IPv4 string, getByAddress builds the address from its bytes without a DNS
        // lookup and keeps the string as host name; anything else goes through getByName, which
        // may resolve it and throws UnknownHostException if it cannot.
        if (Ipv4Checker.getInstance().isIpv4(address)) {
            addr = InetAddress.getByAddress(address, ipv4ToBytes(address));
        } else {
            addr = InetAddress.getByName(address);
        }
        return new InetSocketAddress(addr, port);
    }

    public ICommUsbHost createUsbHost() {
        return new CommUsbHost(context);
    }

    public ICommSerialPort createSerialPort(String devicePath, String attribute) {
        // Unlike the other create methods, the serial port object gets no Context.
        return new CommSerialPort(devicePath, attribute);
    }
}
