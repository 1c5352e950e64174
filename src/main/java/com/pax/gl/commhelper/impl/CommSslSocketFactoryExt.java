/*
 * Builds a TLS SSLContext from an optional ISslKeyStore and hands out sockets from it instead of
 * from the Apache factory's own context. The constructor takes key managers from the client key
 * store. It takes trust managers from the trust store or, when a trust certificate chain is given
 * and checks out, from a store holding only that chain's first certificate. Both createSocket
 * calls draw from this context and set protocol versions by hand at API 19 and below. The nested
 * trust manager falls back to its own chain and PKIX checks when the platform check rejects a
 * server.
 */
package com.pax.gl.commhelper.impl;

import android.os.Build;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class CommSslSocketFactoryExt extends SSLSocketFactory {
	private static final String TAG = CommSslSocketFactoryExt.class.getSimpleName();
	/**
	 * Initialised after the superclass constructor and before the constructor body, so it is ready
	 * when the body calls init on it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public CommSslSocketFactoryExt(ISslKeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
			UnrecoverableKeyException, CertificateException, IOException {
		// Both overridden createSocket methods use sslContext, not the superclass's own context;
		// from the superclass they take only the host name verifier.
		super(keyStore != null ? keyStore.getKeyStore() : null, keyStore != null ? keyStore.getKeyStorePassword() : null,
				keyStore != null ? keyStore.getTrustStore() : null);
		if (keyStore == null) {
			GLCommDebug.warn(TAG, "ssl keyStore is null, using default trust managers");
			// init with all nulls makes the context use the platform's default key and trust
			// managers.
			sslContext.init(null, null, null);
		} else {
			KeyStore clientKeyStore = keyStore.getKeyStore();
			KeyStore trustKeyStore = keyStore.getTrustStore();
			
			// A non-empty trust certificate chain replaces the trust store; loadTrustKeyStore
			// throws if the chain cannot be ordered into a signed sequence.
			if(keyStore.getTrustCertificateChain() != null && keyStore.getTrustCertificateChain().length > 0){
				GLCommDebug.debug(TAG, "use puk certchain");
				trustKeyStore = loadTrustKeyStore(keyStore.getTrustCertificateChain());
			}
			
			if (clientKeyStore == null && trustKeyStore == null) {
				GLCommDebug.warn(TAG, "key store && trust store are null, using default trust managers");
				sslContext.init(null, null, null);
				return;
			}

			KeyManager[] keyManagers = null;
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			
			//get key manager - server verify client
			if (clientKeyStore != null) {
				GLCommDebug.debug(TAG, "get key manager - server verify client");
				// A missing password is passed as null instead of as an empty array.
				kmf.init(keyStore.getKeyStore(), keyStore.getKeyStorePassword() != null ? keyStore.getKeyStorePassword().toCharArray() : null);
				keyManagers = kmf.getKeyManagers();
			}
			//get trust manager - client verify server
			TrustManager[] trustManagers = createTrustManagers(trustKeyStore);
			
			// Null key managers or null trust managers each fall back to platform defaults, so a
			// trust-store-only setup gives one-way TLS and a key-store-only setup trusts the
			// default authorities.
			sslContext.init(keyManagers, trustManagers, null);
		}
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		int currentapiVersion = Build.VERSION.SDK_INT;
		GLCommDebug.warn(TAG, "current api version=" + currentapiVersion);
		Socket sslSocket;
		// Above KitKat (API 19) the platform's protocol defaults are kept; at 19 and below the
		// enabled protocol list is set explicitly.
		if(currentapiVersion > Build.VERSION_CODES.KITKAT){
			sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}else{
			sslSocket = enableTlsProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
		}
		if (sslSocket instanceof SSLSocket) {
			// Host name verification runs only for an SSLSocket on this layered path; the verifier
			// throws on a mismatch, so the socket is then not returned.
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		}
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		int currentapiVersion = Build.VERSION.SDK_INT;
		GLCommDebug.warn(TAG, "current api version=" + currentapiVersion);
		if(currentapiVersion > Build.VERSION_CODES.KITKAT){
			return sslContext.getSocketFactory().createSocket();
		}else{
			return enableTlsProtocols(sslContext.getSocketFactory().createSocket());
		}
	}

	private Socket enableTlsProtocols(Socket socket) {
		GLCommDebug.warn(TAG, "SDK version < 20, enable tls protocols manually");
		String[] TLS_SUPPORT_VERSION = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3" };
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(TLS_SUPPORT_VERSION);
		}
		return socket;
	}

	private TrustManager[] createTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		// A null result leaves trust to the platform defaults in sslContext.init.
		if (keyStore == null) {// no trust key store
			GLCommDebug.warn(TAG, "trustStore == null");
			return null;
		} else {
			GLCommDebug.debug(TAG, "get trust manager - client verify server");
			
			//判断版本号，API24以上，EasyX509TrustManager配置使用，在API24以下用原生的
			int currentapiVersion = Build.VERSION.SDK_INT;
			GLCommDebug.debug(TAG, "current api version=" + currentapiVersion);
			
			// Below API 24 the store is used directly through the platform's standard checks; from
			// 24 on, EasyX509TrustManager wraps it and adds its own fallback.
			if(currentapiVersion < Build.VERSION_CODES.N){
				GLCommDebug.debug(TAG, "api version < 24 - get trust manager from cert");
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
				tmf.init(keyStore);
				return tmf.getTrustManagers();
			} else {
				GLCommDebug.warn(TAG, "api version >= 24, get trust manager from EasyX509TrustManager");
				return new TrustManager[] {new EasyX509TrustManager(keyStore)};
			}
		}

	}
	
	/**
	 *	Trust manager that delegates to the default trust manager and, when its verification fails,
	 *	verifies the server certificates chained with the accepted issuers itself, by PKIX.
	 */
	protected class EasyX509TrustManager implements X509TrustManager {
		/**
		 * The platform trust manager built over the given store, the first manager the factory
		 * returns; every check starts with it.
		 */
		private X509TrustManager trustManager = null;
		public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			TrustManager[] trustManagers = factory.getTrustManagers();
			if(trustManagers.length == 0){
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			trustManager = (X509TrustManager) trustManagers[0];
	    }

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			GLCommDebug.debug(TAG, "call checkClientTrusted");
			trustManager.checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			try{
				GLCommDebug.debug(TAG, "standard trust manager verify");
				trustManager.checkServerTrusted(certificates,authType);
				GLCommDebug.debug(TAG, "standard trust manager verify success");
			}catch(CertificateException exp){
				GLCommDebug.warn(TAG, "standard trust manager verify fail, try self verify...");
				X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
				// Self verification needs both sides: without accepted issuers or without server
				// certificates the original rejection stands as a new CertificateException.
				if(acceptedIssuers ==null||(acceptedIssuers != null && acceptedIssuers.length == 0)){
					GLCommDebug.warn(TAG, "no client certificates!");
					throw new CertificateException();
				}
				
				if(certificates == null||(certificates != null && certificates.length == 0)){
					GLCommDebug.warn(TAG, "no server certificates!");
					throw new CertificateException();
				}
				
				//把服务器给的证书和自己配的证书合起来，组成一串
				X509Certificate[] totalCertificates = new X509Certificate[certificates.length+acceptedIssuers.length];
				GLCommDebug.debug(TAG, "acceptedIssuers length = " + acceptedIssuers.length);//自己配的证书
				GLCommDebug.debug(TAG, "server certificates length = " + certificates.length);//服务器给的证书
				
				// Server certificates first, then the accepted issuers; e.g. a server chain [leaf,
				// intermediate] with issuers [root] gives [leaf, intermediate, root], checked as
				// leaf by intermediate and intermediate by root.
				System.arraycopy(certificates, 0, totalCertificates, 0,certificates.length);
				System.arraycopy(acceptedIssuers, 0, totalCertificates, certificates.length, acceptedIssuers.length);
				if(!verifyCertChain(totalCertificates)){//如果直接验证总证书链认为是有问题的，进行证书链顺序排序在验证一遍
					// Sorting reorders only totalCertificates; the caller's certificates array
					// keeps its order for the PKIX step below.
					sortCertChain(totalCertificates);
					if(!verifyCertChain(totalCertificates)){
						throw new CertificateException();//如果自己验证失败，则真的验证失败了
					}
				}
				// The server's chain must also pass PKIX from the accepted issuers: CA constraints,
				// path length and the anchor's place. Revocation is not looked up, as by the standard
				// trust manager.
				try {
					Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
					for (X509Certificate issuer : acceptedIssuers) {
						anchors.add(new TrustAnchor(issuer, null));
					}
					PKIXParameters params = new PKIXParameters(anchors);
					params.setRevocationEnabled(false);
					// The path holds only the server certificates, in the order the server sent
					// them, which PKIX expects to start at the target certificate.
					CertPathValidator.getInstance("PKIX").validate(
							CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates)), params);
				} catch (GeneralSecurityException e) {
					throw new CertificateException(e);
				}
				GLCommDebug.debug(TAG, "self verify success");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			GLCommDebug.debug(TAG, "getAcceptedIssuers");
			return trustManager.getAcceptedIssuers();
		}
	}

	private KeyStore loadTrustKeyStore(Certificate[] certChain) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
		//如果证书链为空，直接return
		if (null == certChain || (certChain != null && certChain.length ==0)) {
			GLCommDebug.warn(TAG, "no certificate, return null ");
			return null;
		}
		GLCommDebug.debug(TAG, "verify Input CertChain, certChain length = " + certChain.length);
		
		if(verifyCertChain(certChain)){
			GLCommDebug.debug(TAG, "#verify Input CertChain success");
			// Only certChain[0], which the check found signed by certChain[1], goes into the trust
			// store; the other certificates only take part in the check.
			return singleCertKeyStore(certChain[0]);
		}else{
			//改变证书链的顺序后再验证一遍
			sortCertChain(certChain);
			if(verifyCertChain(certChain)){
				GLCommDebug.debug(TAG, "##verify Input CertChain success");
				return singleCertKeyStore(certChain[0]);
			}else{
				GLCommDebug.error(TAG, "verify Input CertChain fail");
				throw new CertificateException();
			}
		}
	}
	
	private KeyStore singleCertKeyStore(Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty store, which is required before an entry can be set.
		trustKeyStore.load(null, null);
		trustKeyStore.setCertificateEntry("trust", cert);
		return trustKeyStore;
	}
	
	//验证证书链
	private boolean verifyCertChain(Certificate[] certs){
		GLCommDebug.debug(TAG, "verifyCertChain...");
		// A null, empty or single-certificate array passes without any signature or date check.
		if (null == certs || (certs != null && certs.length == 1)) {
			return true;
		}
		//验证前一个证书是否由后一个证书签名
		for (int i = 0; i < certs.length - 1; i++) {
			GLCommDebug.debug(TAG, "[verify " + i + " and " + (i + 1) + "]");
			boolean ret = verifyCertPair(certs[i], certs[i + 1]);
			if(!ret){
				GLCommDebug.error(TAG, "verify fail");
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Makes up to length-1 passes, swapping each adjacent pair whose left certificate is not
	 * signed by the right; e.g. [root, leaf] becomes [leaf, root]. It changes the given array in
	 * place and returns nothing, so callers must verify again.
	 */
	private void sortCertChain(Certificate[] certs){
		GLCommDebug.debug(TAG, "resort cert chain");
		int size = certs.length;
		for(int i =0;i<size-1;i++){
			for(int j=0;j<size-1-i;j++){
				if(!verifyCertPair(certs[j],certs[j+1])){
					Certificate temp = certs[j];
					certs[j] = certs[j+1];
					certs[j+1] = temp;
				}
			}
		}
	}
	
	/**
	 * Fails when either certificate is outside its validity period now or the child's signature
	 * does not verify with the parent's public key; those exceptions are logged and become false,
	 * while a non-X.509 certificate throws ClassCastException out of here.
	 */
	private boolean verifyCertPair(Certificate child,Certificate parent){
		try {
			((X509Certificate) child).checkValidity();
			((X509Certificate) parent).checkValidity();
			child.verify(parent.getPublicKey());
			return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
