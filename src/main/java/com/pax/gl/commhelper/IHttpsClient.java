package com.pax.gl.commhelper;

/**
 * HTTPS client
 */
public interface IHttpsClient extends IHttpClient {

}
