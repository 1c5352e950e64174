package com.pax.gl.commhelper;

/**
 * Serial port
 */
public interface ICommSerialPort extends IComm {

}
