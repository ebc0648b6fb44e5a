package jp.valdefen.util;

import android.net.Uri;

public class StringUtil {

	/** MD5 hex of the seed and the values joined by ':', e.g. md5("seed:v1:v2"). */
	public static String generateHashByJoiningColon(String seed, String[] values) {
		StringBuilder sb = new StringBuilder(seed);
		for (String value : values) {
			sb.append(':').append(value);
		}
		try {
			return Crypto.encryptMD5(sb.toString());
		} catch (Exception e) {
			// MD5 and UTF-8 are always available
			throw new IllegalStateException(e);
		}
	}

	/** The decoded value of the query parameter, or null when the URL lacks it. */
	public static String getQueryParamter(String url, String name) {
		return url == null ? null : Uri.parse(url).getQueryParameter(name);
	}
}
