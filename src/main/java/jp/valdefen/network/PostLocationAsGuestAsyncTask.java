/*
 * Builds the same location form as PostLocationAsyncTask, appends the guest fields, and lets
 * HttpPostAsyncTask do the POST; the onResponse override hands the outcome to the delegate instead
 * of the listener.
 */
package jp.valdefen.network;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Guest check-in: POSTs the locations (as PostLocationAsyncTask does) plus aid, guid, time and
 * hash, and hands the response (null on failure) to the delegate.
 */
public class PostLocationAsGuestAsyncTask extends HttpPostAsyncTask {

	private PostLocationAsGuestAsyncTaskDelegate delegate;

	public PostLocationAsGuestAsyncTask(Context context, String postUrl,
			HashMap<String, Location> locations, String aid, String guid, String time, String hash) {
		// toParams is static because it runs before the superclass constructor, when no instance
		// field can be used yet.
		super(context, postUrl, toParams(locations, aid, guid, time, hash));
	}

	public void setDelegate(PostLocationAsGuestAsyncTaskDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onResponse(String response) {
		if (delegate != null) {
			delegate.onPostLocationAsGuest(response);
		}
	}

	private static List<NameValuePair> toParams(HashMap<String, Location> locations, String aid,
			String guid, String time, String hash) {
		// PostLocationAsyncTask.toParams returns a new list on each call, so adding to it here
		// touches nothing shared.
		List<NameValuePair> params = PostLocationAsyncTask.toParams(locations);
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("guid", guid));
		params.add(new BasicNameValuePair("time", time));
		params.add(new BasicNameValuePair("hash", hash));
		return params;
	}
}
