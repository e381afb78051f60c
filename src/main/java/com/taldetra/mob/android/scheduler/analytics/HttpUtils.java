/*
 * Sends GET or POST requests with name/value parameters through lazily built, cached Apache
 * HttpClient instances and returns the status code and body bytes in an HttpUtilsResponse. When an
 * appId is given, http adds credential parameters: an apiKey read from metadata, appId, userId, a
 * timestamp and an MD5 securityCode over those values. Failures are never thrown out of http; they
 * are recorded in statusMessage, and status stays 0 if no response arrived.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.util.Log;

import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Proxy class to standardize all HTTP requests to the analytics endpoint. 
 * The class uses Apache httpcomponents and exposes the fetched content as 
 * a String. 
 *
 */
public class HttpUtils {

	/**
	 * Holds one request's outcome; response stays null unless the status was 200, the body was
	 * requested and it was read fully.
	 */
	public static class HttpUtilsResponse {
		public byte[] response = null;
		public int status = 0;
		String statusMessage;

		/**
		 * Decodes with the platform default charset; when no body was read, throws with status and
		 * message, e.g. a 404 gives "Status [404] Message [null]".
		 */
		public String getStringResponse() throws Exception {
			if (response == null) {
				throw new Exception("Empty response. Status ["+status+"] Message ["+statusMessage+"]");
			}
			return new String(response);
		}

		/**
		 * Throws both when there is no body and when the body is not valid JSON.
		 */
		public JSONObject getJSONObjectResponse() throws Exception {
			String body = getStringResponse();
			return new JSONObject(body);
		}
		
		public int getLength() {
			if (response == null) {
				return 0;
			}
			return response.length;
		}
	}
	
	/**
	 * Created on the first getter call and reused afterwards; http always uses androidClient.
	 */
	protected static DefaultHttpClient androidClient = null;
	protected static DefaultHttpClient mozillaClient = null;
	protected static DefaultHttpClient redirectClient = null;

	/**
	 * Resolves to "Android (Scheduler/0.6/Milano)" with the current SDK version constant.
	 */
	private static String ANDROID_SCHEDULER_USER_AGENT = "Android (Scheduler/"+SchedulerConstants.SCHEDULER_SDK_VERSION+")";
	/**
	 * Metadata key whose value becomes the apiKey parameter.
	 */
	private static String ANALYTICS_KEY = "Scheduler.Analytics.apiKey";
	private static String ANDROID_USER_AGENT = "Android";
	private static String MOZILLA_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.4) Gecko/20091007 Firefox/3.5.4";

	/**
	 * Hashed into securityCode between userId and the timestamp, and never sent as a parameter
	 * itself.
	 */
	private static final String SECURITY_KEY = "YOUR_SECURITY_KEY";
	protected static ThreadSafeClientConnManager androidConnectionManager;
	protected static ThreadSafeClientConnManager mozillaConnectionManager;

	public static DefaultHttpClient getAndroidClient() {
		return androidClient = getClientByUserAgent(androidConnectionManager, androidClient, ANDROID_SCHEDULER_USER_AGENT);
	}
	public static DefaultHttpClient getMozillaClient() {
		return mozillaClient = getClientByUserAgent(mozillaConnectionManager, mozillaClient, MOZILLA_USER_AGENT);
	}
	/**
	 * Returns an existing client unchanged. When a manager is passed in, the new params get only
	 * the redirect flag, because the timeouts and user agent below are set only when a manager is
	 * created here.
	 */
	private static DefaultHttpClient getClientByUserAgent(ThreadSafeClientConnManager connectionManager, DefaultHttpClient httpClient, String userAgent) {
		if (httpClient != null) {
			return httpClient;
		}
		HttpParams params = new BasicHttpParams();
		if (connectionManager == null) {

			// At most 5 pooled connections, and waiting for a free one gives up after 10 s.
			ConnManagerParams.setMaxTotalConnections(params, 5);
			ConnManagerParams.setTimeout(params, 10000);
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 3000;
			// Reads time out after 3 s, while connecting may take up to 10 s.
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setLinger(params, 0);
			HttpConnectionParams.setSocketBufferSize(params, 512);
			// Disable stale check
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// Set the specified user agent and register standard protocols.
			HttpProtocolParams.setUserAgent(params, userAgent);
			// Maps http to port 80 and https to port 443 with the library's default socket
			// factories.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		}
		// Every client built here follows redirects.
		HttpClientParams.setRedirecting(params, true);

		httpClient = new DefaultHttpClient(connectionManager, params);
		return httpClient;
	}

	/**
	 * Sends no credential parameters and reads the body on a 200.
	 */
	public static HttpUtilsResponse http(Context context, String url, boolean isPost, Object... params) {
		return http(context, null, null, isPost, false, url, params);
	}
	/**
	 * Builds a parameter map, turns it into a form body (POST) or query string (GET), executes it
	 * and reads the body. skipResponse leaves response null even on 200.
	 */
	public static HttpUtilsResponse http(Context context, String appId, String userId, boolean isPost, boolean skipResponse, String url, Object... params) {
		HttpUtilsResponse resultObj = new HttpUtilsResponse();
		HttpEntity entity = null;
		String dbgMethod = "GET";
		long start = System.currentTimeMillis();
		InputStream in = null;
		try {
			DefaultHttpClient client = getAndroidClient();

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			StringBuilder dbg = new StringBuilder(url);
			dbg.append("?");
			// A HashMap, so a caller parameter named like a credential key replaces it, and the
			// request's parameter order follows hash order, not call order.
			HashMap<String, String> mparams = new HashMap<String,String>();

			// userId may be null: the null entry is skipped below, but the hash input still
			// contains "null", e.g. "a"+null gives "anull".
			if (appId != null ) {
				mparams.put("apiKey",  MetaDataUtils.getString(context, ANALYTICS_KEY, "debug-api-key"));

				mparams.put("appId", appId);
				mparams.put("userId", userId);
				// The same ts is hashed and sent, so both values come from one clock reading.
				long ts = System.currentTimeMillis();
				mparams.put("securityCode", MD5.encode(""+appId+userId+SECURITY_KEY+ts));
				mparams.put("ts", ""+ts);
			}

			// Pairs are (name, value): ("page", 2, "q", null) yields only page=2; a trailing name
			// without a value is ignored, and a null name throws into the generic catch.
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if ((i % 2) > 0) { // odd params are values, the preceding ones their names
						Object valueObj = params[i];
						if (valueObj != null) {
							mparams.put(params[i-1].toString(), valueObj.toString());
						}
					}
				}
			}

			// Also builds a debug copy of the query, which ends with a trailing "&".
			for (final String key : mparams.keySet()) {
				final String val = mparams.get(key);
				// Skips null values, such as a null userId or a null securityCode from MD5.encode.
				if (val == null) {
					continue;
				}
				// credentials are masked in the debug log
				String dbgVal = ("apiKey".equals(key) || "securityCode".equals(key)) ? "***" : URLEncoder.encode(val);
				dbg.append(key).append("=").append(dbgVal).append("&");
				// The anonymous pair captures the final key and val of this iteration.
				nvps.add(new NameValuePair() {
					@Override
					public String getValue() {
						return val;
					}

					@Override
					public String getName() {
						return key;
					}
				});
			}
			HttpUriRequest request = null;
			// POST keeps the URL as given and sends the parameters as a UTF-8 form body.
			if (isPost) {
				HttpPost reqPost = new HttpPost(url);
				request = reqPost;
				UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvps, "utf-8");
				reqPost.setEntity(uefe);
				dbgMethod = "POST";
				Log.d("taldetra-analytics", "POST " + dbg);
			} else {
				StringBuilder finalUrl = new StringBuilder(url);
				if (nvps != null && nvps.size() > 0) {
					String enc = URLEncodedUtils.format(nvps, "utf-8");
					if (url.indexOf("?") < 0) {
						enc = "?"+enc;
					} else {
						enc = "&"+enc;
					}
					finalUrl.append(enc);
				}
				Log.d("taldetra-analytics", "GET " + dbg);
				HttpGet reqGet = new HttpGet(finalUrl.toString());
				request = reqGet;
			}
			request.setHeader("Accept", "*/*");

			// Network and protocol failures surface here as IOExceptions and land in the catches
			// below.
			HttpResponse response = client.execute(request);
					
			entity = response.getEntity();

			int status = response.getStatusLine().getStatusCode();
			// Recorded for every status, even when the body is not read.
			resultObj.status = status;
			
			// Any other status, including other 2xx codes such as 204, leaves response null.
			if (status == HttpStatus.SC_OK && !skipResponse) {
				in = entity.getContent();
				
				byte[] buffer = new byte[512];
				int len = 0;
				FastByteArrayOutputStream dataStream = new FastByteArrayOutputStream();
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buffer)) > 0) {
					dataStream.write(buffer,0,len);
				}
				dataStream.flush();
				resultObj.response = dataStream.toByteArray();
				dataStream.close();
				// Nulling in stops the finally block from closing it a second time.
				in.close();
				in = null;
				Log.d("taldetra-analytics", "fetched "+dbgMethod+" ["+url+"]: download["+resultObj.getLength()+"] from["+entity.getContentLength()+"] in "+(System.currentTimeMillis()-start)+"ms");
			}
		} catch (SocketTimeoutException se) {
			// Both socket catches must come before the IOException catch, because they are
			// subclasses and would otherwise be unreachable.
			resultObj.statusMessage = "Network timeout:"+se.getMessage();
		} catch (SocketException se) {
			resultObj.statusMessage = "Network timeout:"+se.getMessage();
		}catch (IOException se) {
			resultObj.statusMessage = "Connection error:"+se.getMessage();
			Log.w("taldetra", "Error executing "+url, se);
		} catch (Exception e) {
			resultObj.statusMessage = "Error, please retry later: "+e.getMessage();
			// Catches runtime errors such as a malformed URL or a null parameter name.
			Log.e("taldetra", "Error executing API "+url);
		} finally {
			// Closes the stream when an exception interrupted the read loop.
			if (entity!= null && in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			// An unread entity, on any other status or with skipResponse, still holds its pooled
			// connection until it is consumed.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return resultObj;
	}	
	
	public static class MD5{
		
		/**
		 * Turn a array of digest bytes into its
		 * supposed to be <i>printable</i> form
		 * @param digested
		 * @return String
		 */
		public static String asHex (byte digested[])
		{
			// Turns each byte into an unsigned value from 0 to 255 and then two hex digits: -1
			// gives 255, "ff"; 10 gives "a", padded to "0a". An MD5 digest yields 32 characters.
			StringBuilder resultb = new StringBuilder();
			for (byte element : digested) {
				int decValue;
				if (element >= 0)
					decValue = element;
				else
					decValue = element+256;
				String hexVal = Integer.toHexString(decValue);
				if (hexVal.length()==1)
					hexVal="0"+hexVal;
				resultb.append(hexVal);
			}
			return resultb.toString();
		}  
		/**
		 * Take a <code>String</code> and execute <code>MD5("input String")</code>
		 * @param input      the string to hash, may be <code>null</code>
		 * @return     The hashed value in its hexa representation form, or <code>null</code>
		 * @see        MD5
		 */
		public static String encode (String input)
		{
			if (input == null) {
				return null;
			}
			// Uses the platform default charset, so non-ASCII input may hash differently across
			// devices.
			byte []  buf=input.getBytes();
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				md.update(buf);
				byte []digest = md.digest();
				return asHex(digest);
				
			} catch (NoSuchAlgorithmException e) {
			}
			// A null result becomes a null securityCode, which http then leaves out of the
			// request.
			return null;
		}
	}

}
