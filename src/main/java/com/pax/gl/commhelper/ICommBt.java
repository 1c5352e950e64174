/*
 * Adds to the channel the BLE write type: which write types the write characteristic allows, and
 * the setting of its write type.
 */
package com.pax.gl.commhelper;

/**
 * Bluetooth (classic or BLE) communication
 */
public interface ICommBt extends IComm {

    enum WriteType {
        WRITE_TYPE_DEFAULT,
        WRITE_TYPE_NO_RESPONSE,
    }

    /**
     * set the write type of the BLE write characteristic
     */
    void setBleWriteType(WriteType writeType);

    /**
     * get the write types the BLE write characteristic supports: 1 write, 2 write without response
     */
    int getBleWriteTypeSupported();
}
