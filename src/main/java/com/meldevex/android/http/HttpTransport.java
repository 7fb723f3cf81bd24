/*
 * Sends GET and POST requests through a shared HttpClient, either directly or through a fixed
 * proxy host, and hands each successful response body to an optional listener. Every request path
 * follows the same steps. It executes the request and rejects any status other than 200 with an
 * IOException carrying the code and reason phrase. It then reads the whole body into memory with
 * receiveData, passes the bytes and the caller's mime code to the listener, and aborts the
 * request. Calls block the calling thread until the body is read, and the listener runs on that
 * same thread.
 */
package com.meldevex.android.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HTTP;

public class HttpTransport {
	
	private final HttpClient mClient;
	
	/**
	 * The caller passes these codes as mime, and they are forwarded to the listener untouched.
	 */
	public static final int RECEIVE_DATA_MIME_STRING = 0;
	public static final int RECEIVE_DATA_MIME_PICTURE = 1;
	public static final int RECEIVE_DATA_MIME_AUDIO = 2;
	public interface ReceiveDataListener {
	    void receive(byte[] data, int mime);
	}
	/**
	 * Set by setReceiveDataListener. When it is null, responses are still read in full but the
	 * bytes are dropped.
	 */
	private ReceiveDataListener mRecListener;
	
	public HttpTransport(HttpClient aClient) {
		mClient = aClient;
	}

	/**
	 * 
	 * @param proxy
	 * @param aUrl
	 * @param values
	 * @param mime
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public void post(boolean proxy,String aUrl
			, List<NameValuePair> values, int mime) throws ClientProtocolException, IOException {
		// With proxy true, the URL string is split into host and port by hand. Otherwise
		// URI.create parses it and throws IllegalArgumentException for malformed input.
		if (proxy) {
			postByCMCCProxy(aUrl,values,mime);
		}else{
			post(URI.create(aUrl), values,mime);
		}
	}
	
	private void postByCMCCProxy(String aUrl,List<NameValuePair> values, int mime) throws ClientProtocolException, IOException {
		Log.e("postByCMCCProxy request url", aUrl);
		String host = getHostByUrl(aUrl);
		String port = getPortByUrl(aUrl);
		// The proxy address and port are fixed, and target carries the parsed host and port. A
		// port text that is not a number makes Integer.parseInt throw NumberFormatException before
		// any request is sent.
		HttpHost CMCCProxy = new HttpHost("10.0.0.172", 80, "http");
		HttpHost target = new HttpHost(host, Integer.parseInt(port), "http");
		// The proxy is set on this request only, so other requests through the shared client do
		// not go through it.
		HttpPost request = new HttpPost(aUrl);
		request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, CMCCProxy);
		// A null or empty list sends the POST with no body. Otherwise the pairs are form-encoded
		// as UTF-8.
		if (values != null && values.size() > 0) {
			request.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
		}
			
		HttpResponse response = mClient.execute(target, request);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			String connectMsg ="HTTP Response code: " + status.getStatusCode() + " - " 	+ status.getReasonPhrase();
			Log.e("connectmsg",connectMsg);
			// The request is aborted before throwing so that the pooled connection is not left
			// leased while holding the unread error body.
			request.abort();
			throw new IOException(connectMsg);
		}

		InputStream in = response.getEntity().getContent();
		byte[] data = receiveData(in);
		if (null != mRecListener)
			mRecListener.receive(data, mime);
		// By this point receiveData has already closed the content stream. The abort then ends the
		// exchange on this request's connection, whether or not a listener was set.
		request.abort();
	}

	/**
	 * Post to a specific endpoint. Potentially blocks for a long time.
	 * 
	 * @param uri
	 *            the URI to post to
	 * @param values
	 *            the form values to post
	 * @param mime
	 *            the data type passed to the receive listener
	 * @throws ClientProtocolException
	 *             when something unintended goes wrong
	 * @throws IOException
	 *             when something goes wrong using the wire
	 */
	private void post(URI uri,List<NameValuePair> values, int mime) throws ClientProtocolException, IOException {
		HttpPost request = new HttpPost(uri);
		if (values != null && values.size() > 0) {
			request.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
		}

		HttpResponse response = mClient.execute(request);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			String message = "HTTP Response code: " + status.getStatusCode() + " - " 
				+ status.getReasonPhrase();
			request.abort();
			throw new IOException(message);
		}

		InputStream in = response.getEntity().getContent();
		byte[] data = receiveData(in);
		if (null != mRecListener)
			mRecListener.receive(data, mime);
		request.abort();
	}
	
	public void postRawBody(URI uri,final String params, int mime) throws ClientProtocolException, IOException {
	  HttpPost request = new HttpPost(uri);
		// With null params, the POST carries no body at all.
		if (params!=null){
		    // The producer writes params as UTF-8 each time the entity is written. Closing the
		    // writer also closes the output stream it wraps.
		    ContentProducer cp = new ContentProducer() {
		        public void writeTo(OutputStream outstream) throws IOException {
		            Writer writer = new OutputStreamWriter(outstream, "UTF-8");
		            writer.write(params);
		            writer.flush();
		            writer.close();
		        }
		    };
		    HttpEntity entity = new EntityTemplate(cp);
		    request.setEntity(entity);
		}
		HttpResponse response = mClient.execute(request);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			String message ="HTTP Response code: " + status.getStatusCode() + " - " + status.getReasonPhrase();
			Log.e("connection",message);
			request.abort();
			throw new IOException(message);
		}
		
		InputStream in = response.getEntity().getContent();
		byte[] data = receiveData(in);
		if (null != mRecListener)
			mRecListener.receive(data, mime);
		request.abort();
	}

	/**
	 * Request to a specific endpoint. Potentially blocks for a long time.
	 * 
	 * @param proxy
	 *            whether to go through the CMCC proxy
	 * @param aUrl
	 *            the URI string to request
	 * @param mime
	 *            the data type passed to the receive listener
	 * @throws IOException
	 *             when something goes wrong using the wire
	 */
	public void get(boolean proxy,String aUrl, int mime) throws IOException {
		if (proxy) {
			getByCMCCProxy(aUrl, mime);
		}else{
			get(URI.create(aUrl), mime);
		}
	}
	
	private String getPortByUrl(String url){
		String port="80";
		int h1 = url.indexOf(":");
		if(h1<0){
			return port;
		}else{
			int h2 = url.indexOf(":", h1+1);
			int h4 = url.indexOf("/", h1+3);
			// a colon after the host's end belongs to the path or query, not to a port
			if(h2<0 || (h4>=0 && h2>h4)){
				return port;
			}else{
				int h3 = url.indexOf("/", h2+1);
				if(h3<0){
					port = url.substring(h2+1);
				}else{
					port = url.substring(h2+1,h3);
				}
			}
		}
		return port;
	}
	
	private String getHostByUrl(String url){
		int h1 = url.indexOf(":");
		if(h1<0){
			return null;
		}else{
			int h2 = url.indexOf(":", h1+1);
			int h3 = url.indexOf("/", h1+3);
			// a colon after the host's end belongs to the path or query, not to a port
			if(h2<0 || (h3>=0 && h2>h3)){
				if(h3<0){
					// There is no slash after the host, so the whole URL is returned.
					return url;
				}else{
					return url.substring(0,h3);
				}
			}else{
				return url.substring(0,h2);
			}
		}
	}
	
	private void getByCMCCProxy(String aUrl, int mime) throws ClientProtocolException, IOException{
		Log.e("request url", aUrl);
		String host = getHostByUrl(aUrl);
		String port = getPortByUrl(aUrl);
		// 构造Host对象.设置代理Host
		HttpHost CMCCProxy = new HttpHost("10.0.0.172", 80, "http");
		HttpHost target = new HttpHost(host, Integer.parseInt(port), "http");
		// 请求的url地址
		HttpGet get = new HttpGet(aUrl);
		// 设置.
		get.getParams().setParameter(
				ConnRoutePNames.DEFAULT_PROXY, CMCCProxy);
		HttpResponse response = mClient.execute(target, get);
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		Log.e("getByCMCCProxystatus",""+statusCode);
		if (statusCode != HttpStatus.SC_OK) {
			String connectMsg = "HTTP Response code: " + status.getStatusCode() + " - "+ status.getReasonPhrase();
			Log.e("getByCMCCProxy",connectMsg);
			get.abort();
			throw new IOException(connectMsg);
		}

		InputStream in = response.getEntity().getContent();
		byte[] data = receiveData(in);
		if (null != mRecListener)
			mRecListener.receive(data, mime);
		get.abort();
	}
	
	private void get(URI aUri, int mime) throws IOException {
		HttpGet request = new HttpGet(aUri);
		HttpResponse response = mClient.execute(request);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			String message = 
					"HTTP Response code: " + status.getStatusCode() + " - " 
							+ status.getReasonPhrase();
			request.abort();
			throw new IOException(message);
		}

		InputStream in = response.getEntity().getContent(); 
		byte[] data = receiveData(in);
		if (null != mRecListener)
			mRecListener.receive(data, mime);
		request.abort();
	}
	
	/**
	 * Reads the stream in 1024-byte chunks until end of stream and returns the collected bytes, so
	 * an empty stream gives a zero-length array. Both streams are closed in finally, so the input
	 * is closed even when a read throws; the exception then propagates and nothing is returned.
	 */
	public byte[] receiveData(InputStream in)
			throws IOException {
		byte[] retval = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			retval = bos.toByteArray();
		} finally {
			close(in);
			close(bos);
		}

		return retval;
	}

	/**
	 * Close failures are printed and swallowed so that cleanup in receiveData's finally never
	 * replaces the read's own result or exception.
	 */
	private void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces any earlier listener, and passing null stops delivery.
	 */
	public void setReceiveDataListener(ReceiveDataListener listener) {
		mRecListener = listener;
	}
}
