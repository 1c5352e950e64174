/*
 * Error thrown by the channels, the servers and the HTTP clients, carrying a numeric code beside
 * its message.
 */
package com.pax.gl.commhelper.exception;

/**
 * Communication error. Codes: 1 connect, 2 send, 3 recv, 4 disconnect, 7 recv cancelled.
 */
public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errCode;

    public CommException(int errCode) {
        // With no message given, code 3 reads "comm error 3".
        this(errCode, "comm error " + errCode);
    }

    public CommException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
