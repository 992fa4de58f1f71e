/*
 * Sends GET or POST requests to a server with JSON headers and a timeout per instance, and returns
 * the response body. The public make methods call httpGet or httpPost, which build the request and
 * pass it to executeRequest. executeRequest applies the timeouts and headers and runs it on a new
 * client. getResponse then reads the returned stream into a string. An IOException is printed and
 * the caller gets null.
 */
package com.velvenex.seltetra.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @class  HttpHelper:
 *  
 *         Http helper to interact with server either through GET or POST http
 *         request method.
 *         It supports providing request timeout interval and returned response.
 *         It has some wrapper methods to to return the data from inutstream in
 *         string format.
 */

public class HttpHelper {

	/**
	 * Timeout in milliseconds, used as both the connect timeout and the socket read timeout;
	 * defaultInstance uses 60000, i.e. 60 seconds.
	 */
	private final int requestTimeout;

	/** The default http helper object **/
	public static final HttpHelper defaultInstance = new HttpHelper(60000);

	public HttpHelper(int timeout) {
		this.requestTimeout = timeout;
	}

	public InputStream httpPost(String fileUrl,
			List<BasicNameValuePair> urlParameters) throws IOException {

		HttpPost httpPost = new HttpPost(fileUrl);

		// Each name-value pair becomes one key of a single JSON object, so the body is sent as
		// JSON, not form-encoded; a repeated name keeps only its last value because put replaces
		// the earlier entry.
		Iterator<BasicNameValuePair> iter = urlParameters.iterator();
		JSONObject holder = new JSONObject();

		while (iter.hasNext()) {
			BasicNameValuePair pair = iter.next();

			String key = pair.getName();
			String value = pair.getValue();

			try {
				holder.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		StringEntity se = new StringEntity(holder.toString(), "UTF-8");

		httpPost.setEntity(se);

		return executeRequest(httpPost);
	}

	private InputStream httpPost(String fileUrl, JSONObject jsonObject)
			throws IOException {
		HttpPost httpPost = new HttpPost(fileUrl);
		StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
		httpPost.setEntity(se);
		
		return executeRequest(httpPost);
	}

	public InputStream httpGet(String fileUrl) throws IOException {
		return executeRequest(new HttpGet(fileUrl));
	}

	public InputStream executeRequest(HttpUriRequest request)
			throws IOException {

		HttpParams httpParameters = new BasicHttpParams();

		// The connection timeout limits how long connecting may take; the socket timeout limits
		// each wait for incoming data.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				this.requestTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, this.requestTimeout);

		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		request.setHeader("ApplicationToken", "YOUR_APPLICATION_TOKEN");
		// Sends the default locale's language code, such as "en", so the server can localize its
		// reply.
		request.setHeader("Culture", Locale.getDefault().getLanguage());

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpResponse response = httpclient.execute(request);

		// The entity stream is returned whatever the status code, so the caller reads the body of
		// error responses too.
		return response.getEntity().getContent();
	}

	private String getResponse(InputStream re) {
		if (re != null) {
			// Reads the stream in 1024-byte chunks until read returns -1, appending each chunk to
			// an in-memory buffer; a null stream yields null.
			int bufferSize = 1024;
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);

				byte[] buffer = new byte[bufferSize];

				Integer bytesread;

				while ((bytesread = re.read(buffer)) != -1) {
					os.write(buffer, 0, bytesread);
				}

				// Decodes the collected bytes with the platform default charset.
				return os.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public String makeGetRequest(String fileUrl) {
		String re = null;
		try {
			re = getResponse(httpGet(fileUrl));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return re;
	}

	public String makePostRequest(String fileUrl,
			List<BasicNameValuePair> urlParameters) {
		String re = null;
		try {
			re = getResponse(httpPost(fileUrl, urlParameters));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return re;
	}

	public String makePostRequest(String fileUrl, JSONObject jsonObject) {

		String re = null;
		try {
			re = getResponse(httpPost(fileUrl, jsonObject));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return re;
	}
}
