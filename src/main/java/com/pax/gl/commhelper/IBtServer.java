/*
 * Bluetooth server: start begins listening and gives every accepted link to the listener as an
 * IComm, and stop ends the listening; a failed start is code 1.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * Bluetooth (RFCOMM SPP) server
 */
public interface IBtServer {

    interface IListener {
        /**
         * called on a worker thread for each accepted link, which is closed when this returns
         */
        void onConnected(IComm comm);
    }

    /**
     * start listening; throws when it can't listen
     */
    void start() throws CommException;

    void stop();
}
