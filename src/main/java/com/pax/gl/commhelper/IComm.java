/*
 * Byte channel shared by the TCP, TLS, serial and Bluetooth links: call connect, then send and
 * recv, then disconnect. Timeouts are set per channel in ms, and every failure is a CommException
 * carrying one of its codes.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * Communication channel
 */
public interface IComm {

    enum EConnectStatus {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * connect to the peer
     */
    void connect() throws CommException;

    /**
     * close the link
     */
    void disconnect() throws CommException;

    EConnectStatus getConnectStatus();

    /**
     * Sends all of data or throws code 2; the TCP implementation flushes the stream before
     * returning.
     */
    void send(byte[] data) throws CommException;

    /**
     * receive up to expLen bytes; what arrived by the receive timeout is returned, possibly fewer bytes or none
     */
    byte[] recv(int expLen) throws CommException;

    /**
     * return what has arrived, without waiting
     */
    byte[] recvNonBlocking() throws CommException;

    /**
     * discard the received data not yet read
     */
    void reset();

    /**
     * make a running recv end
     */
    void cancelRecv();

    /**
     * @param timeout connect timeout in ms
     */
    void setConnectTimeout(int timeout);

    int getConnectTimeout();

    /**
     * @param timeout send timeout in ms
     */
    void setSendTimeout(int timeout);

    int getSendTimeout();

    /**
     * @param timeout receive timeout in ms
     */
    void setRecvTimeout(int timeout);

    int getRecvTimeout();
}
