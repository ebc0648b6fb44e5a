package jp.valdefen.network;

public interface PostLocationAsGuestAsyncTaskDelegate {
	/** The response body, or null when the post failed; called on the main thread. */
	public void onPostLocationAsGuest(String jsonString);
}
