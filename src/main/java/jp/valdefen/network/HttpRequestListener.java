package jp.valdefen.network;

/** Hears the outcome of an HttpPostAsyncTask, on the main thread. */
public interface HttpRequestListener {
	public void onReceiveResponse(HttpPostAsyncTask request, String response);

	public void onReceiveError(HttpPostAsyncTask request, Exception e);
}
