/*
 * TCP server: start listens on a port and gives every accepted connection to the listener as an
 * IComm, and stop closes the listener; a failed start throws code 1.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * TCP server
 */
public interface ITcpServer {

    interface IListener {
        /**
         * called on a worker thread for each accepted connection, which is closed when this returns
         */
        void onConnected(IComm comm);
    }

    /**
     * start listening; throws when the port can't be listened on
     */
    void start() throws CommException;

    void stop();
}
