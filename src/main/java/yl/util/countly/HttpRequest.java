/*
 * Sends JSON bodies by POST and files by PUT over plain HTTP with the Apache HttpClient, treating
 * a 2xx status as success. Each call builds a fresh client from the connection timeout, socket
 * timeout and retry count fields. execute then runs the request, consumes the response body and
 * shuts that client's connection manager down. SocketTimeOutRetryHandler retries socket timeouts
 * and lengthens the socket timeout on each retry; other IO errors propagate to the caller.
 */
package yl.util.countly;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public final class HttpRequest {
	private static class SocketTimeOutRetryHandler implements HttpRequestRetryHandler {
		private final HttpParams httpParams_;
		private final int maxNrRetries_;

		private SocketTimeOutRetryHandler(HttpParams httpParams, int maxNrRetries) {
			httpParams_ = httpParams;
			maxNrRetries_ = maxNrRetries;
		}

		/**
		 * executionCount starts at 1, so with maxNrRetries_ 3 counts 1 to 3 return true and up to
		 * four attempts run. Each retry multiplies the socket timeout by 1.5: 3000, 4500, 6750,
		 * 10125 ms. Only this request's client sees the change, because a new params object is
		 * built per request.
		 */
		public boolean retryRequest(IOException ex, int executionCount, HttpContext context) {
			if (ex instanceof SocketTimeoutException) {
				if (executionCount <= maxNrRetries_) {
					if (httpParams_ != null) {
						int oldTimeout = HttpConnectionParams.getSoTimeout(httpParams_);
						int newTimeout = (int) (oldTimeout * 1.5d);
						HttpConnectionParams.setSoTimeout(httpParams_, newTimeout);
						Log.d(Countly.TAG, "http-retry " + newTimeout);
					}
					return true;
				} else {
					Log.d(Countly.TAG, "http-timeout " + maxNrRetries_);
				}
			}
			// Exceptions other than SocketTimeoutException are never retried.
			return false;	
		}
	}
	
	private boolean execute(HttpClient httpClient, HttpEntityEnclosingRequestBase httpRequest) throws ClientProtocolException, IOException {
		boolean success = false;
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpRequest, new BasicHttpContext());
			if (response != null) {
				StatusLine line = response.getStatusLine();
				if (line != null) {
					int code = line.getStatusCode();
					// Only statuses 200 to 299 count as success; any other status returns false
					// rather than throwing.
					if (code >= HttpStatus.SC_OK && code < HttpStatus.SC_MULTIPLE_CHOICES) {
						success = true;
					}
					Log.d(Countly.TAG, "http-status " + code);
				}
			}
		} finally {
			// The body is consumed and the manager shut down even when execute throws, so a client
			// is used for exactly one request.
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return success;
	}

	/**
	 * A new client is built per request, so setter changes apply to the next post or upload. execute
	 * shuts its connection manager down.
	 */
	private HttpClient getHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeOut_);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeOut_);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        // Register the http protocol.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, on port 80.
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient defaultClient = new DefaultHttpClient(manager, httpParams);
        // The retry handler gets the same params object as the client, so its timeout increases
        // apply to the next attempt.
        defaultClient.setHttpRequestRetryHandler(new SocketTimeOutRetryHandler(httpParams, maxNrRetries_));
		return defaultClient;
	}
	
	public boolean post(String url, String json) throws IOException {
		Log.d(Countly.TAG, "http-post " + url + ", " + json);
		HttpClient httpClient = getHttpClient();
		HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
		// The body is encoded as UTF-8, matching the charset in the header.
		httpRequest.setEntity(new StringEntity(json, HTTP.UTF_8));
		return execute(httpClient, httpRequest);
	}
	
	//连接服务器超时时间
	private int connectionTimeOut_ = 3000;
	public void setConnectionTimeOut(int connectionTimeOut) {
		connectionTimeOut_ = connectionTimeOut;
	}

	//服务器响应超时重试次数
	private int maxNrRetries_ = 3;
	/**
	 * 0 makes the first socket timeout final.
	 */
	public void setMaxNrRetries(int maxNrRetries) {
		maxNrRetries_ = maxNrRetries;
	}

	//服务器响应超时时间
	private int socketTimeOut_ = 3000;
	public void setSocketTimeOut(int socketTimeOut) {
		socketTimeOut_ = socketTimeOut;
	}

	public boolean upload(String url, String path) throws IOException {
		Log.d(Countly.TAG, "http-upload " + url + ", " + path);
		HttpClient httpClient = getHttpClient();
		HttpEntityEnclosingRequestBase httpRequest = new HttpPut(url);
		// The file is sent as a raw octet-stream PUT body; its bytes are read when the request is
		// executed.
		httpRequest.setEntity(new FileEntity(new File(path), "application/octet-stream"));
		return execute(httpClient, httpRequest);
	}
}
