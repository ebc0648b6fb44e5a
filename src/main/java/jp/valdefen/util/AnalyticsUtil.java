package jp.valdefen.util;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Page-view tracking. The analytics service is not part of this project, so each page view is
 * logged under TAG with the custom variables set so far, e.g.
 * "trackPageView /start/a/6.4 [1:installDate=20261216]".
 */
public class AnalyticsUtil {

	private static final String TAG = "AnalyticsUtil";

	public static final int SLOT_NO1 = 1;
	public static final int SCOPE_PAGE = 3;

	/** slot -> "name=value"; a variable stays in force until its slot is set again. */
	private final Map<Integer, String> customVars = new TreeMap<Integer, String>();

	public synchronized void setCustomVar(int slot, String name, String value, int scope) {
		customVars.put(slot, name + "=" + value);
	}

	public synchronized void trackPageView(String path) {
		StringBuilder sb = new StringBuilder("trackPageView ").append(path);
		String separator = " [";
		for (Map.Entry<Integer, String> var : customVars.entrySet()) {
			sb.append(separator).append(var.getKey()).append(':').append(var.getValue());
			separator = ", ";
		}
		if (!customVars.isEmpty()) {
			sb.append(']');
		}
		Log.i(TAG, sb.toString());
	}
}
