package com.pax.gl.commhelper;

/**
 * TCP SSL client
 */
public interface ICommSslClient extends IComm {

}
