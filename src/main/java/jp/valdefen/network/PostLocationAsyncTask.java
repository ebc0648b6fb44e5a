package jp.valdefen.network;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs the locations to postUrl and hands the response (null on failure) to the delegate.
 * For each provider p the form has lat_p, lng_p, acc_p (meters) and time_p (ms since 1970).
 */
public class PostLocationAsyncTask extends HttpPostAsyncTask {

	private PostLocationAsyncTaskDelegate delegate;

	public PostLocationAsyncTask(Context context, String postUrl, HashMap<String, Location> locations) {
		super(context, postUrl, toParams(locations));
	}

	public void setDelegate(PostLocationAsyncTaskDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onResponse(String response) {
		if (delegate != null) {
			delegate.onPostLocation(response);
		}
	}

	static List<NameValuePair> toParams(HashMap<String, Location> locations) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Location> entry : locations.entrySet()) {
			String p = entry.getKey();
			Location location = entry.getValue();
			params.add(new BasicNameValuePair("lat_" + p, String.valueOf(location.getLatitude())));
			params.add(new BasicNameValuePair("lng_" + p, String.valueOf(location.getLongitude())));
			params.add(new BasicNameValuePair("acc_" + p, String.valueOf(location.getAccuracy())));
			params.add(new BasicNameValuePair("time_" + p, String.valueOf(location.getTime())));
		}
		return params;
	}
}
