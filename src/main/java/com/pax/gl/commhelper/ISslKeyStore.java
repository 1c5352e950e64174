/*
 * Key material for TLS: a key store and its password to authenticate the client, and either a
 * trust store or a trusted certificate chain to verify the server, held for the socket factory to
 * read.
 */
package com.pax.gl.commhelper;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Key material of an SSL connection
 */
public interface ISslKeyStore {

    /**
     * the client's key store, for a server that verifies the client
     */
    KeyStore getKeyStore();

    void setKeyStore(KeyStore keyStore);

    String getKeyStorePassword();

    void setKeyStorePassword(String password);

    /**
     * the trust store, to verify the server
     */
    KeyStore getTrustStore();

    void setTrustStore(KeyStore trustStore);

    /**
     * a trusted certificate chain; used in place of the trust store when set
     */
    Certificate[] getTrustCertificateChain();

    void setTrustCertificateChain(Certificate[] chain);
}
