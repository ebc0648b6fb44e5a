package jp.valdefen.network;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.util.HTTP;

import org.apache.http.NameValuePair;

/**
 * POSTs the params form-encoded to the URL with the WebView's cookies of that URL, and hands
 * the response body (or, on failure, an error) to the listener on the main thread. A cancelled
 * task tells nobody.
 * It wraps an AsyncTask rather than extending one: callers write execute(null), which on an
 * AsyncTask would be ambiguous with the static AsyncTask.execute(Runnable).
 */
public class HttpPostAsyncTask {

	private final String url;
	private final List<NameValuePair> params;
	private HttpRequestListener listener;

	private final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
		@Override
		protected String doInBackground(Void... unused) {
			List<String> cookies = new ArrayList<String>();
			String cookie = url == null ? null : CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				cookies.add(cookie);
			}
			return HTTP.post(url, params, cookies);
		}

		@Override
		protected void onPostExecute(String response) {
			onResponse(response);
		}
	};

	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> params) {
		this.url = url;
		this.params = params;
	}

	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}

	public void execute(Void... unused) {
		task.execute();
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	/** Called on the main thread with the response body, or null when the post failed. */
	protected void onResponse(String response) {
		if (listener == null) {
			return;
		}
		if (response != null) {
			listener.onReceiveResponse(this, response);
		} else {
			listener.onReceiveError(this, new IOException("POST " + url + " failed"));
		}
	}
}
