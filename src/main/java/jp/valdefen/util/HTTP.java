/*
 * get and post both go through request, which opens one HttpURLConnection, attaches cookies,
 * writes a form body only for post, then reads the whole body as UTF-8 text; an exception or
 * non-2xx status is logged and becomes null, and an opened connection is disconnected in finally.
 */
package jp.valdefen.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Blocking HTTP requests; call them off the main thread. Cookies are "name=value" strings.
 * Each request answers the response body, or null on any failure or a non-2xx status.
 */
public class HTTP {

	private static final String TAG = "HTTP";
	private static final int TIMEOUT = 10000; // 10 seconds

	public static String get(String url, List<String> cookies) {
		return request(url, null, cookies);
	}

	/** POSTs the params form-encoded (UTF-8); a null value is sent empty. */
	public static String post(String url, List<NameValuePair> params, List<String> cookies) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair param : params) {
				// The separator goes only between pairs, so a=1 and b="x y" give "a=1&b=x+y".
				if (body.length() > 0) {
					body.append('&');
				}
				String value = param.getValue() == null ? "" : param.getValue();
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception e) {
			// An encoding failure ends the post with null before any connection is opened.
			Log.w(TAG, "POST " + url + ": " + e);
			return null;
		}
		return request(url, body.toString(), cookies);
	}

	private static String request(String url, String formBody, List<String> cookies) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			// A null or empty list sends no Cookie header; "a=1" and "b=2" become "a=1; b=2".
			if (cookies != null && !cookies.isEmpty()) {
				con.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
			}
			if (formBody != null) {
				// Enabling output makes HttpURLConnection send the body as a POST; get leaves it
				// off and stays a GET.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			int status = con.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, url + ": HTTP " + status);
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, url + ": " + e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
