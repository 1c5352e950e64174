/*
 * Performs one HTTP GET or POST per call. execute builds a fresh client through createClient,
 * which HttpsClientImpl overrides, reads the status and the body, shuts the client down, and only
 * then checks the status.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client over Apache HttpClient. A failed request is code 1; a reply whose status is not 2xx
 * is code 3.
 */
class HttpClientImpl implements IHttpClient {
	private static final String TAG = HttpClientImpl.class.getSimpleName();

	public HttpClientImpl(Context context) {
	}

	@Override
	public byte[] get(String url) throws CommException {
		return execute(new HttpGet(url));
	}

	@Override
	public byte[] post(String url, byte[] data) throws CommException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new ByteArrayEntity(data));
		return execute(post);
	}

	/**
	 * Hook that subclasses use to adjust the client; a failure here surfaces as code 1, like a
	 * failed request.
	 */
	DefaultHttpClient createClient() throws Exception {
		return new DefaultHttpClient();
	}

	private byte[] execute(HttpUriRequest request) throws CommException {
		GLCommDebug.debug(TAG, request.getMethod() + " " + request.getURI());
		DefaultHttpClient client = null;
		int status;
		byte[] body;
		try {
			client = createClient();
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			// The body is read inside the try, before the client is shut down in the finally; a
			// reply without an entity yields an empty array.
			body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
		} catch (Exception e) {
			GLCommDebug.error(TAG, "request failed: " + e);
			throw new CommException(1, e.getMessage());
		} finally {
			if (client != null) {
				// Runs on both success and failure, so no connection outlives the call.
				client.getConnectionManager().shutdown();
			}
		}
		// Integer division keeps only the status class: 204 passes with its body, while 301 or 404
		// throw code 3.
		if (status / 100 != 2) {
			GLCommDebug.error(TAG, "http status " + status);
			throw new CommException(3, "http status " + status);
		}
		return body;
	}
}
