package jp.valdefen.libs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TwitterLib {

	private static final String TAG = "TwitterLib";
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final int TIMEOUT = 10000; // 10 seconds

	public interface TwitterShareTaskCallback {
		public void onTwitterShareTaskSendIntent(TwitterShareTask task);

		public void onTwitterShareTaskError(TwitterShareTask task);
	}

	/**
	 * Shares the message (and the image at imageUrl, when given) through the Twitter app's
	 * ACTION_SEND activity, started for result with requestCode. The callback hears, on the main
	 * thread, that the intent was sent, or an error when the app is missing or the image cannot
	 * be fetched.
	 * It wraps an AsyncTask rather than extending one: callers write execute(null), which on an
	 * AsyncTask would be ambiguous with the static AsyncTask.execute(Runnable).
	 */
	public static class TwitterShareTask {

		private final Activity activity;
		private final int requestCode;
		private final String message;
		private final String imageUrl;
		private TwitterShareTaskCallback callback;

		public TwitterShareTask(Activity activity, int requestCode, String message, String imageUrl) {
			this.activity = activity;
			this.requestCode = requestCode;
			this.message = message;
			this.imageUrl = imageUrl;
		}

		public void setCallback(TwitterShareTaskCallback callback) {
			this.callback = callback;
		}

		public void execute(Void... unused) {
			new AsyncTask<Void, Void, Intent>() {
				@Override
				protected Intent doInBackground(Void... params) {
					return createIntent();
				}

				@Override
				protected void onPostExecute(Intent intent) {
					send(intent);
				}
			}.execute();
		}

		/** Returns the intent for the Twitter app, or null on an error. */
		private Intent createIntent() {
			boolean withImage = !TextUtils.isEmpty(imageUrl);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(withImage ? "image/*" : "text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			ResolveInfo twitter = null;
			for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, 0)) {
				if (TWITTER_PACKAGE.equals(info.activityInfo.packageName)) {
					twitter = info;
					break;
				}
			}
			if (twitter == null) {
				return null;
			}
			intent.setClassName(twitter.activityInfo.packageName, twitter.activityInfo.name);
			if (withImage) {
				// The external cache, so that the Twitter app can read the file
				File file = download(imageUrl, new File(activity.getExternalCacheDir(), "twitter_share_image"));
				if (file == null) {
					return null;
				}
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			return intent;
		}

		private void send(Intent intent) {
			if (intent == null) {
				if (callback != null) {
					callback.onTwitterShareTaskError(this);
				}
				return;
			}
			activity.startActivityForResult(intent, requestCode);
			if (callback != null) {
				callback.onTwitterShareTaskSendIntent(this);
			}
		}

		/** Saves the body of a 2xx answer from url into file; returns null on any failure. */
		private static File download(String url, File file) {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				int status = con.getResponseCode();
				if (status < 200 || status >= 300) {
					return null;
				}
				InputStream in = con.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				return file;
			} catch (Exception e) {
				Log.w(TAG, "cannot fetch " + url + ": " + e);
				return null;
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}
	}
}
