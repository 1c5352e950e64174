package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * HTTP client
 */
public interface IHttpClient {

    /**
     * @return the response body; a failure or a status other than 2xx throws
     */
    byte[] get(String url) throws CommException;

    /**
     * @return the response body; a failure or a status other than 2xx throws
     */
    byte[] post(String url, byte[] data) throws CommException;
}
