/*
 * Builds a DefaultHttpClient on a pooled, thread-safe connection manager so that several threads
 * can share one instance. The client uses HTTP/1.1, the UTF-8 content charset and the caller's
 * connect timeout.
 */
package com.meldevex.android.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
	
	public static HttpClient newInstance(int aConnectionTimeout) {
		HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// The timeout is in milliseconds, and HttpClient treats zero as no limit. Only connecting
		// is bounded here, because no socket read timeout is set.
		HttpConnectionParams.setConnectionTimeout(params, aConnectionTimeout);
		// False leaves Nagle's algorithm on, so small writes may be batched.
		HttpConnectionParams.setTcpNoDelay(params, false);

		//Registers the http scheme
		SchemeRegistry registry = new SchemeRegistry();
		// Only plain http on port 80 is registered, so a URL with any other scheme has no socket
		// factory in this client.
		registry.register(new Scheme("http", new PlainSocketFactory(), 80));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ConnManagerParams.setMaxTotalConnections(params, ConnManagerParams.DEFAULT_MAX_TOTAL_CONNECTIONS);
		// Each route gets at most 20 pooled connections, which is the no-argument default of
		// MeldevexConnPerRoute.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new MeldevexConnPerRoute());
		DefaultHttpClient defaultHttpClient= new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		
		return defaultHttpClient;
	}
	

}
