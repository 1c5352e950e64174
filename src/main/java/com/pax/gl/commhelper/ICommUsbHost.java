/*
 * Extends the common link interface with USB host selection: getPeerDevice reports attached
 * devices, each with its interface list and an isPaxDevice flag, and setUsbDevice names the
 * device, interface and endpoint transfer type the link is to use.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * USB Host
 */
public interface ICommUsbHost extends IComm {

    /**
     * One attached device as reported by getPeerDevice, paired with the interfaces it offers.
     */
    interface IUsbDeviceInfo {

        /**
         * get USB device
         */
        UsbDevice getDevice();

        /**
         * get UsbInterface list
         */
        ArrayList<UsbInterface> getDeviceInterfaces();

        /**
         * if the USB device belong to Pax
         */
        boolean isPaxDevice();
    }

    /**
     * get USB peer device info
     */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * specify UsbDevice and UsbInterface you want to connect
     *
     * @param device       the device will be used
     * @param inf          the interface of the device will be used
     * @param endPointXferType the endpoint transfer type to use (UsbConstants.USB_ENDPOINT_XFER_*)
     */
    void setUsbDevice(UsbDevice device, UsbInterface inf, int endPointXferType);

}
