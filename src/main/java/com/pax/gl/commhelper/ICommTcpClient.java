package com.pax.gl.commhelper;

/**
 * TCP client
 */
public interface ICommTcpClient extends IComm {

}
