package jp.valdefen.config;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the URLs stored by Config. Config's URL getters read through it;
 * clearAll() empties it so the next read comes from the stored settings again.
 */
public class UrlConfig {

	private static final Map<String, String> urls = new HashMap<String, String>();

	public static synchronized void clearAll() {
		urls.clear();
	}

	/** Returns the cached URL for key, loading it from prefs on the first read (null when not set). */
	static synchronized String get(SharedPreferences prefs, String key) {
		if (!urls.containsKey(key)) {
			urls.put(key, prefs.getString(key, null));
		}
		return urls.get(key);
	}
}
