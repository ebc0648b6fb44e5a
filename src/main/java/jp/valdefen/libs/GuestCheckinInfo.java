/*
 * Holds four guest check-in strings: the constructor stores them as given and each getter returns
 * one unchanged, with no check for null or format.
 */
package jp.valdefen.libs;

/**
 * The guest check-in parameters that the page hands to doGuestCheckin.
 */
public class GuestCheckinInfo {

	private final String appId;
	private final String guestUserId;
	private final String time;
	private final String hash;

	public GuestCheckinInfo(String appId, String guestUserId, String time, String hash) {
		this.appId = appId;
		this.guestUserId = guestUserId;
		this.time = time;
		this.hash = hash;
	}

	public String getAppId() {
		return appId;
	}

	public String getGuestUserId() {
		return guestUserId;
	}

	public String getTime() {
		return time;
	}

	public String getHash() {
		return hash;
	}
}
