package jp.valdefen.network;

public interface PostLocationAsyncTaskDelegate {
	/** The response body, or null when the post failed; called on the main thread. */
	public void onPostLocation(String postResponse);
}
